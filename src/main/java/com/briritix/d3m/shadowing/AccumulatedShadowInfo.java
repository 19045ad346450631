package com.briritix.d3m.shadowing;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MNonTaskUtil;
import com.briritix.d3m.D3MUtil;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.AgreementTuple;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.config.ShadowManager;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.logging.MVCMsg;
import com.briritix.util.BriritixUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * collects shadow agreement infomation -
 * keeps this information in logical DSAs (groups).
 * To be able to do so it needs some information about failovers.
 */
public class AccumulatedShadowInfo {
	/**
	 * the shadow agreements held as a consumer and supplier.
	 */
	private static class AgreementPair {
		/**
		 * Either side may stay null when only one DSA of the agreement was reached. A later
		 * agreement with the same tuple replaces the earlier one.
		 */
		private ConsumerAgreement consumerAgreement = null;
		private SupplierAgreement supplierAgreement = null;
		
		public AgreementPair() {
			
		}
		
		public void setConsumerAgreement(ConsumerAgreement ca) {
			consumerAgreement = ca;
		}
		
		public void setSupplierAgreement(SupplierAgreement sa) {
			supplierAgreement = sa;
		}
		
		/**
		 * checkConsistency compares fields only when this is true.
		 */
		public boolean bothSidesPresent() {
			return (supplierAgreement != null && consumerAgreement != null);
		}
	}
	
	/**
	 * a map of the id of the logical DSA (failover group) to the physical DSA
	 * which is currently considered to be master, or null
	 * when no DSA figures out as master.
	 */
	private static HashMap<DN, DN> failoverMap = new HashMap<DN, DN>();

	/**
	 * a map containing shadow agreements accumulated together on logical or physical level.
	 * (area prefix, supplier, consumer) => consumer Agreement, supplier Agreement
	 * where supplier and consumer are part of the AgreementTuple.
	 * 
	 * Note: the physical entries are reduced to the master of their failover group
	 * if such a master is known.
	 */
	private static TreeMap<AgreementTuple, AgreementPair> agreements = new TreeMap<AgreementTuple, AgreementPair>();
	/**
	 * keeps track of what physical DSAs have been probed for shadow agreements
	 * i.e. so that their agreements have been accumulated.
	 */
	private static Set<DN> dsasProbedForShadowAgreements = new HashSet<DN>();
	
	/**
	 * The static instance of the container.
	 * Used as a monitor-object AND for clearing the canned data.
	 * Do not reassign!
	 */
	private static AccumulatedShadowInfo staticObject = new AccumulatedShadowInfo();
	
	/**
	 * private constructor to hinder instances of this class from being created
	 * and ensure the empty container state in the canned variables.
	 */
	private AccumulatedShadowInfo() {
		// make sure that the static data is cleared
		agreements.clear();
		// Runs while the class is initialised, when both collections are still empty.
		dsasProbedForShadowAgreements.clear();
	}
	
	/**
	 * clear the data needed for the container
	 */
	private static void clear() {
		// The monitor is reentrant, so refreshAgreementInfo can call this while already holding
		// it.
		synchronized (staticObject) {
			agreements.clear();
			dsasProbedForShadowAgreements.clear();
		}
	}
	
	/**
	 * refresh the agreement and failover info.
	 */
	public static void refreshAgreementInfo() {
		// The whole refresh, including network connections, runs under the monitor, so
		// synchronized readers wait until it finishes.
		synchronized (staticObject) {
			clear();
			
			BindProfileList bpList = BriritixBindProfiles.getBindProfileList();
			// On a null list the agreement data stays cleared, but failoverMap keeps the groups
			// from the previous refresh.
			if (bpList == null) {
				return;
			}
			
			// connect to every managed DSA
			
			Map<DN, BriritixDirectorySession> sessions = new HashMap<DN, BriritixDirectorySession>();
			
			for (Iterator<BindProfile> bpLIter = bpList.iterator(); bpLIter.hasNext();) {
				
				BindProfile bp = bpLIter.next();
				
				// Only managed profiles are connected. A DSA that cannot be reached shows up only
				// through agreements held by its peers.
				if (bp.isManaged()) {
					BriritixDirectorySession ids = null;
					try {
						ids = D3MNonTaskUtil.connectDSA(bp, false);
						sessions.put(ids.getDirectoryServerDN(), ids);
					}
					// connection problems are ignored - the DSA is simply skipped
					catch (DSAPIException e) {}
					catch (D3MException e) {}
				}
			}
			
			// Find the current master of each failover group among the connected DSAs
			failoverMap = new HashMap<DN, DN>();

			// A group entry is re-examined while it is still null, so the order of visits does not
			// matter. Example: group G has members A and B and B is the probable master. Visiting
			// A first records G -> null, then B records G -> B.
			for (DN currentPhysicalDsaDN : sessions.keySet()) {
				DN groupDN = getGroupOfDSA(currentPhysicalDsaDN);
				
				if (groupDN == null || failoverMap.get(groupDN) != null) {
					continue;
				}
				// the group has no master until this DSA is found to be the probable master
				failoverMap.put(groupDN, null);
				DN probableMasterDN = FailoverGroups.getProbableMaster(groupDN);
				if (probableMasterDN != null && probableMasterDN.equals(currentPhysicalDsaDN)) {
					failoverMap.put(groupDN, probableMasterDN);
				}
			}
			
			// Second pass: failoverMap must be complete before any agreement is added, because
			// getMasterDN reads it for every peer.
			for (DN currentPhysicalDsaDN : sessions.keySet()) {
				
				BriritixDirectorySession ids = sessions.get(currentPhysicalDsaDN);
				// figure out the failover group this physical DSA belongs to, if any
				DN groupDN = getGroupOfDSA(currentPhysicalDsaDN);
				
				// only the master of a group contributes agreements
				// (others are disconnected and skipped)
				if (groupDN != null && !BriritixUtil.checkEqualsWhenNull(failoverMap.get(groupDN), currentPhysicalDsaDN)) {
					// Group members that are not the recorded master are disconnected without
					// contributing. A group whose master was not reached contributes nothing.
					ids.unbind();
					continue;
				}

				ShadowManager sm = ids.getConfigManager().getShadowManager();
				
				LinkedList<ConsumerAgreement> consumerAgs = sm.getConsumer();
				LinkedList<SupplierAgreement> supplierAgs = sm.getSupplier();
				
				// store info for the current DSA
				synchronized (staticObject) {
					// Filed under the physical DN. getMasterDN turns it, like a member's DN or the
					// group's own DN that a peer may name, into the master's, so both halves meet and
					// the probed set below matches the tuple.
					addAgreements(currentPhysicalDsaDN, supplierAgs, consumerAgs);
					dsasProbedForShadowAgreements.add(currentPhysicalDsaDN);
				}
				
				ids.unbind();
			} // each physical DSA
		}
	}

	/**
	 * Figure out what DN a shadow agreement status must get added to, 
	 * being the master of the logical DSA if such exists,
	 * or the dsa otherwise.
	 * The canned variable failoverMap must be up-to-date before this method is used!
	 */
	private static DN getMasterDN(DN dsaDN) {
		// Falls back to dsaDN when the group has no known master. getRepresentingDN returns null
		// in that case.
		DN masterDN = dsaDN;
		// A group is named by its own DN (as the shadow wizard names a supplier group) or by a
		// member's DN.
		DN logicalDN = failoverMap.containsKey(dsaDN) ? dsaDN : getGroupOfDSA(dsaDN);
		if (logicalDN != null) {
			DN failoverDN = failoverMap.get(logicalDN);
			if (failoverDN != null) {
				masterDN = failoverDN;
			}
		}
		
		return masterDN;
	}
	
	/**
	 * Record a supplier agreement held by the given DSA and log its status.
	 */
	private static void addInfoFromSupplier(DN supplierDSA, SupplierAgreement sa) {
		
		DN consumerDN = sa.getPeer();
		// translate physical DSAs into the master of their failover group
		DN consumerMasterDN = getMasterDN(consumerDN);
		DN supplierMasterDN = getMasterDN(supplierDSA);
		
		// Supplier and consumer sides build the tuple in the same order (prefix, supplier,
		// consumer), so the two halves of one agreement meet in one pair.
		AgreementTuple uid = new AgreementTuple(sa.getShadowPrefix(), supplierMasterDN, consumerMasterDN);
		synchronized (staticObject) {
			AgreementPair ap = agreements.get(uid);
			if (ap == null) {
				ap = new AgreementPair();
				ap.setSupplierAgreement(sa);
				agreements.put(uid, ap);
			} else {
				ap.setSupplierAgreement(sa);
			}
		}
		
		// The log uses the physical DNs as reported, not the master DNs used for the key.
		String uidString = uid.getAreaName().toString();
		String supplierString = supplierDSA.toString();
		String consumerString = consumerDN.toString();
		
		// add supplier agreement to log
		
		OneLineAgreementStatus ola = new OneLineAgreementStatus(sa, true);
		// Any status other than these three is not logged.
		switch (ola.getSingleStatus()) {
		case ERROR_PENDING:
			MVCMsg.supplier_agreement_error(uidString, supplierString, consumerString, sa.lastErrorString(), D3MUtil.formatDateForMe(sa.lastErrorTime()));
			break;
		case NEVER_UPDATED:
			MVCMsg.supplier_never_updated(uidString, supplierString, consumerString);
			break;
		case UP_TO_DATE:
			MVCMsg.supplier_last_updated(uidString, supplierString, consumerString, D3MUtil.formatDateForMe(sa.lastUpdateTime()));
			break;
		}
	}
	
	/**
	 * Mirror of addInfoFromSupplier. Here the holding DSA is the consumer and the peer is the
	 * supplier.
	 */
	private static void addInfoFromConsumer(DN consumerDSA, ConsumerAgreement ca) {
		DN supplierDN = ca.getPeer();
		
		// translate physical DSAs into the master of their failover group
		DN consumerMasterDN = getMasterDN(consumerDSA);
		DN supplierMasterDN = getMasterDN(supplierDN);
		
		AgreementTuple uid = new AgreementTuple(ca.getShadowPrefix(), supplierMasterDN, consumerMasterDN);
		
		synchronized (staticObject) {
			AgreementPair ap = agreements.get(uid);
			if (ap == null) {
				ap = new AgreementPair();
				ap.setConsumerAgreement(ca);
				agreements.put(uid, ap);
			} else {
				ap.setConsumerAgreement(ca);
			}
		}

		String uidString = uid.getAreaName().toString();
		String supplierString = supplierDN.toString();
		String consumerString = consumerDSA.toString();

		OneLineAgreementStatus ola = new OneLineAgreementStatus(ca, true);
		// add consumer agreement to log
		switch (ola.getSingleStatus()) {
		case ERROR_PENDING:
			MVCMsg.consumer_agreement_error(uidString, consumerString, supplierString, ca.lastErrorString(), D3MUtil.formatDateForMe(ca.lastErrorTime()));
			break;
		case NEVER_UPDATED:
			MVCMsg.consumer_never_updated(uidString, consumerString, supplierString);
			break;
		case UP_TO_DATE:
			MVCMsg.consumer_last_updated(uidString, consumerString, supplierString, D3MUtil.formatDateForMe(ca.lastUpdateTime()));
			break;
		}
	}
	
	/**
	 * get an iterator for the agreement areas.
	 * @return an iterator for the agreement areas.
	 */
	public static Iterator<AgreementTuple> iterator() {
		// Keys come in AgreementTuple natural order, because the TreeMap has no comparator. The
		// iterator runs over a copy taken under the monitor, so a refresh cannot change it.
		synchronized (staticObject) {
			return new LinkedList<AgreementTuple>(agreements.keySet()).iterator();
		}
	}
	
	/**
	 * Get the ConsumerAgreement matching the provided AgreementTuple.
	 * 
	 * @param uid the identification for the wanted ConsumerAgreement,
	 *  must not be <code>null</code>.
	 * @return the matching consumer agreement, or <code>null</code>
	 *  if no such consumer agreement has been collected.
	 */
	public static ConsumerAgreement getConsumerAgreement(AgreementTuple uid) {
		if (uid == null) {
			throw new NullPointerException("AgreementTuple must not be null");
		}
		synchronized (staticObject) {
			AgreementPair ap = agreements.get(uid);
			return (ap != null? ap.consumerAgreement : null);
		}
	}

	/**
	 * Get the SupplierAgreement matching the provided AgreementTuple.
	 * 
	 * @param uid the identification for the wanted SupplierAgreement,
	 *  must not be <code>null</code>.
	 * @return the matching supplier agreement, or <code>null</code>
	 *  if no such supplier agreement has been collected.
	 */
	public static SupplierAgreement getSupplierAgreement(AgreementTuple uid) {
		if (uid == null) {
			throw new NullPointerException("AgreementTuple must not be null");
		}
		synchronized (staticObject) {
			AgreementPair ap = agreements.get(uid);
			return (ap != null? ap.supplierAgreement : null);
		}
	}

	/**
	 * An object holding information of an inconsistency of an agreement.
	 * A given inconsistency object always belongs to a given field 
	 * and holds the values reported for it by the
	 * supplier and consumer respectively.
	 */
	public static class AgreementDiscrepancy {

		private Object supplierInfo;
		private Object consumerInfo;
		private String fieldName;
		
		private AgreementDiscrepancy() {
			// hidden constructor
			// only used from here via getAgreementDiscrepancy(String, Object,  Object)
		}
		
		/**
		 * Get a new - initialized - discrepancy object or <code>null</code> if the provided data is consistent.
		 * @param fieldName the name of the field being compared, must not be <code>null</code>.
		 * @param supplierInfo the information reported by the supplier.
		 * @param consumerInfo the information reported by the consumer.
		 * @return a new AgreementDiscrepancy, or <code>null</code> if the values are equal.
		 */
		static AgreementDiscrepancy getAgreementDiscrepancy(String fieldName, Object supplierInfo, Object consumerInfo) {
			if (fieldName == null) {
				throw new NullPointerException("fieldName must not be null");
			}
			// Equal values, including both null, give null. checkConsistency then removes these
			// nulls.
			if (BriritixUtil.checkEqualsWhenNull(supplierInfo, consumerInfo)) {
				return null;
			}
			AgreementDiscrepancy inc = new AgreementDiscrepancy();
			inc.fieldName = fieldName;
			inc.supplierInfo = supplierInfo;
			inc.consumerInfo = consumerInfo;
			return inc;
		}
		
		public Object getSupplierInfo() {
			return supplierInfo;
		}
		
		public Object getConsumerInfo() {
			return consumerInfo;
		}
		
		public String getFieldName() {
			return fieldName;
		}
		
		public String toString() {
			return "Supplier reports " + fieldName + " = \"" + supplierInfo + "\", but consumer reports \"" + consumerInfo + "\"";
		}
	}
	
	/**
	 * Check the consistency of a given pair of ConsumerAgreement and SupplierAgreement.
	 * The consistency is defined as that agreement information reported by the 
	 * ConsumerAgreement must be exactly equal to the same information given by 
	 * the SupplierAgreement. 
	 * Only a subset of the available information is used:<br>
	 * agreementID, agreementVersion, onChange & supplierInitiated, updateInterval, lastUpdateTime.
	 * @param uid the identification of agreements matching area name
	 * and consumer & supplier.  Must not be <code>null</code>.
	 * @return a list of the discrepancies found, 
	 * or <code>null</code> if the pair of agreements does not exist.
	 * @throws NullPointerException if the uid is <code>null</code>.
	 */
	public static List<AgreementDiscrepancy> checkConsistency(AgreementTuple uid) {
		if (uid == null) {
			throw new NullPointerException("tuple must not be null");
		}
		
		// Each check below adds null when the field matches. After cleanup an empty list means
		// consistent, while a null return means the pair is incomplete.
		List<AgreementDiscrepancy> array = new Vector<AgreementDiscrepancy>();
		synchronized (staticObject) {
			AgreementPair ap = agreements.get(uid);
			
			if (ap == null || !ap.bothSidesPresent()) {
				return null;
			}
			ConsumerAgreement ca = ap.consumerAgreement;
			SupplierAgreement sa = ap.supplierAgreement;
			
			array.add(AgreementDiscrepancy.getAgreementDiscrepancy("agreementID", sa.getAgreementID(), ca.getAgreementID()));
			array.add(AgreementDiscrepancy.getAgreementDiscrepancy("agreementVersion", sa.getAgreementVersion(), ca.getAgreementVersion()));
			array.add(AgreementDiscrepancy.getAgreementDiscrepancy("onChange", sa.getOnChange(), ca.getOnChange()));
			array.add(AgreementDiscrepancy.getAgreementDiscrepancy("supplierInitiated", sa.getSupplierInitiated(), ca.getSupplierInitiated()));
			array.add(AgreementDiscrepancy.getAgreementDiscrepancy("updateInterval", sa.getUpdateInterval(), ca.getUpdateInterval()));
			
			// lastUpdateTime is only reported when one side has no update time
			if (sa.lastUpdateTime() == null || ca.lastUpdateTime() == null) {
				// Both null count as equal, so only a time present on one side produces an entry.
				array.add(AgreementDiscrepancy.getAgreementDiscrepancy("lastUpdate", sa.lastUpdateTime(), ca.lastUpdateTime()));
			}
		}
		// cleanup 
		array.removeAll(Collections.singletonList(null));
		
		return array;
	}

	/**
	 * Get a summary of the SupplierAgreement representing the supplier in the given shadow area information.
	 * @param uid the tuple of identities specifying the shadow agreement.
	 * @return a summary representing the supplier view of the shadow agreement.
	 */
	public static OneLineAgreementStatus getSupplierStatusSummary(AgreementTuple uid) {
		if (uid == null) {
			throw new NullPointerException("tuple must not be null");
		}
		
		synchronized (staticObject) {
			AgreementPair ap = agreements.get(uid);
			
			if (ap == null) {
				return null;
			}
			DN dn = uid.getSupplierDN();
			SupplierAgreement sa = ap.supplierAgreement;
			
			// sa is null when only the consumer side was collected. The flag tells whether the
			// tuple's supplier DN was among the probed DSAs.
			return new OneLineAgreementStatus(sa, dsasProbedForShadowAgreements.contains(dn));
		}
	}
	
	/**
	 * Get a summary of the ConsumerAgreement representing the consumer in the given shadow area information.
	 * @param uid the tuple of identities specifying the shadow agreement.
	 * @return a summary representing the consumer view of the shadow agreement.
	 */
   public static OneLineAgreementStatus getConsumerStatusSummary(AgreementTuple uid) {
		if (uid == null) {
			throw new NullPointerException("tuple must not be null");
	    }
		
		synchronized (staticObject) {
			AgreementPair ap = agreements.get(uid);
			
			if (ap == null) {
				return null;
	 		}
			
			DN dn = uid.getConsumerDN();
			ConsumerAgreement ca = ap.consumerAgreement;

			// ca is null when only the supplier side was collected.
			return new OneLineAgreementStatus(ca, dsasProbedForShadowAgreements.contains(dn));
		}
	}
	
	private static void addAgreements(DN dn, List<SupplierAgreement> sa, List<ConsumerAgreement> ca) {
		// dn is the key for every agreement added. A null list is skipped. Supplier agreements go
		// in before consumer ones.
		if (dn == null) {
			throw new NullPointerException("DN must not be null");
		}
		if (sa != null) {
			for (Iterator<SupplierAgreement> i = sa.iterator(); i.hasNext();) {
				SupplierAgreement a = i.next();
				// add to table
				addInfoFromSupplier(dn, a);
			}
		}
		if (ca != null) {
			for (Iterator<ConsumerAgreement> i = ca.iterator(); i.hasNext();) {
				ConsumerAgreement a = i.next();
				// add to table
				addInfoFromConsumer(dn, a);
			}
		}
	}
	
	/**
	 * If the provided dn belongs to a failover group, 
	 * then return the DSA considered master of that group (which may be <code>null</code>).
	 * Otherwise return the provided dn.
	 * @param dn the DSA to look up
	 * @return the representing DSA.
	 */
	public static DN getRepresentingDN (DN dn) {
		DN d = dn;
		DN logicalDN = getGroupOfDSA(dn);
		if (logicalDN != null) {
			// Null when the group's master was not found in the last refresh, so getBindProfile
			// and getBindProfileName then look up null.
			d = failoverMap.get(logicalDN);
		}
		return d;
	}
	
	/**
	 * Get the bind profile of the DSA representing the given DSA.
	 * @param dsaDN the DSA which provides this agreement
	 */
	public static BindProfile getBindProfile(DN dsaDN) {
		return D3MUtil.getProfile(getRepresentingDN(dsaDN));
	}
	
	/**
	 * Get the display name of this DSAs bind profile/name, based on the provided dn (physical or logical).
	 * @param dsaDN the DSA which provides agreement
	 */
	public static String getBindProfileName(DN dsaDN) {
		return D3MUtil.getProfileDisplayName(getRepresentingDN(dsaDN));
	}
	
	/**
	 * Get the failover group this DSA belongs to, if there is one.
	 * @param dsaDN the DSA which provides this agreement
	 */
	public static DN getGroupOfDSA(DN dsaDN) {
		return FailoverGroups.getGroupOfDSA(dsaDN);
	}
}
