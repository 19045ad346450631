// Stand-in for the maker's absent directory configuration library: the DSA's supplier and consumer shadowing agreements (cn=agreements,cn=configuration).
package com.briritix.dsapi.config;

import java.util.LinkedList;
import java.util.List;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

public class ShadowManager {
	static final String CONTAINER = "cn=agreements," + Schema.CONFIG;
	private final BriritixDirectorySession ds;
	private final LinkedList<SupplierAgreement> suppliers = new LinkedList<>();
	private final LinkedList<ConsumerAgreement> consumers = new LinkedList<>();

	ShadowManager(BriritixDirectorySession ds) {
		this.ds = ds;
	}

	synchronized void set(List<Entry> sups, List<Entry> cons) {
		suppliers.clear();
		consumers.clear();
		for (Entry e : sups)
			suppliers.add(new SupplierAgreement(ds, e));
		for (Entry e : cons)
			consumers.add(new ConsumerAgreement(ds, e));
	}

	public synchronized LinkedList<SupplierAgreement> getSupplier() {
		return new LinkedList<>(suppliers);
	}

	public synchronized LinkedList<ConsumerAgreement> getConsumer() {
		return new LinkedList<>(consumers);
	}

	private static boolean matches(ShadowAgreement a, DN peer, DN prefix) {
		return peer != null && prefix != null && peer.equals(a.getPeer()) && prefix.equals(a.getShadowPrefix());
	}

	public synchronized SupplierAgreement getSupplier(DN consumer, DN shadowPrefix) {
		for (SupplierAgreement a : suppliers)
			if (matches(a, consumer, shadowPrefix))
				return a;
		return null;
	}

	public synchronized ConsumerAgreement getConsumer(DN supplier, DN shadowPrefix) {
		for (ConsumerAgreement a : consumers)
			if (matches(a, supplier, shadowPrefix))
				return a;
		return null;
	}

	/** Any agreement on this server with that peer and ID. */
	public synchronized ShadowAgreement getAgreement(DN peer, int id) {
		List<ShadowAgreement> all = new LinkedList<>(suppliers);
		all.addAll(consumers);
		for (ShadowAgreement a : all)
			if (peer != null && peer.equals(a.getPeer()) && a.getAgreementID() != null && a.getAgreementID() == id)
				return a;
		return null;
	}

	public int newAgreementID(DN peer, int startFrom) {
		int id = startFrom;
		while (getAgreement(peer, id) != null)
			id++;
		return id;
	}

	private Entry newEntry(String role, String oc, DN peer, Integer id, Integer version, DN prefix, Boolean enabled) throws LDAPException {
		String cn = role + " " + id + " " + peer;
		String dn = new com.unboundid.ldap.sdk.DN(new RDN("cn", cn), new com.unboundid.ldap.sdk.DN(CONTAINER)).toString();
		Entry e = new Entry(dn, new Attribute("objectClass", "top", oc), new Attribute("cn", cn),
				new Attribute("peerDSA", peer.toString()), new Attribute("shadowPrefix", prefix.toString()),
				new Attribute("agreementID", String.valueOf(id)), new Attribute("enabled", bool(enabled == null || enabled)),
				new Attribute("onChange", "FALSE"), new Attribute("supplierInitiated", "TRUE"), new Attribute("otherTimes", "FALSE"));
		if (version != null)
			e.addAttribute("agreementVersion", String.valueOf(version));
		return e;
	}

	private static String bool(boolean b) {
		return b ? "TRUE" : "FALSE";
	}

	private void add(Entry e) throws DSAPIException {
		try {
			ConfigObject.conn(ds).add(e);
		} catch (LDAPException ex) {
			throw new ConfigOpFailedException("Cannot create the agreement: " + ex.getMessage(), ex);
		}
	}

	/** Adds a consumer agreement (this DSA receives the area from the supplier). */
	public ConsumerAgreement create(DN supplier, Integer id, Integer version, DN shadowPrefix, Boolean enabled, DN subtreeReference,
			Boolean supplierMaster) throws DSAPIException {
		if (supplier == null || id == null || shadowPrefix == null)
			throw new ConfigOpFailedException("A consumer agreement needs a supplier, an ID and a shadowed area");
		Entry e;
		try {
			e = newEntry("consumer", ConfigManager.OC_CONSUMER, supplier, id, version, shadowPrefix, enabled);
		} catch (LDAPException ex) {
			throw new ConfigOpFailedException("Cannot name the agreement: " + ex.getMessage(), ex);
		}
		e.addAttribute("supplierMaster", bool(Boolean.TRUE.equals(supplierMaster)));
		e.addAttribute("permitIncrReplay", "FALSE");
		if (subtreeReference != null)
			e.addAttribute("subtreeReference", subtreeReference.toString());
		add(e);
		ConsumerAgreement a = new ConsumerAgreement(ds, e);
		synchronized (this) {
			consumers.add(a);
		}
		return a;
	}

	/** Adds a supplier agreement (this DSA sends the area to the consumer). */
	public SupplierAgreement create(DN consumer, Integer id, Integer version, DN shadowPrefix, Boolean enabled) throws DSAPIException {
		if (consumer == null || id == null || shadowPrefix == null)
			throw new ConfigOpFailedException("A supplier agreement needs a consumer, an ID and a shadowed area");
		Entry e;
		try {
			e = newEntry("supplier", ConfigManager.OC_SUPPLIER, consumer, id, version, shadowPrefix, enabled);
		} catch (LDAPException ex) {
			throw new ConfigOpFailedException("Cannot name the agreement: " + ex.getMessage(), ex);
		}
		e.addAttribute("forbidAutoTotal", "FALSE");
		add(e);
		SupplierAgreement a = new SupplierAgreement(ds, e);
		synchronized (this) {
			suppliers.add(a);
		}
		return a;
	}

	private void delete(ShadowAgreement a, String what) throws ConfigOpFailedException {
		if (a == null)
			throw new ConfigOpFailedException("No such " + what + " agreement");
		try {
			ConfigObject.conn(ds).delete(a.entryDn);
		} catch (ReadFailedException e) {
			throw new ConfigOpFailedException(e.getMessage(), e.getCause());
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot delete the " + what + " agreement: " + e.getMessage(), e);
		}
		synchronized (this) {
			suppliers.remove(a);
			consumers.remove(a);
		}
	}

	public void deleteSupplier(DN consumer, DN shadowPrefix) throws ConfigOpFailedException {
		delete(getSupplier(consumer, shadowPrefix), "supplier");
	}

	public void deleteConsumer(DN supplier, DN shadowPrefix) throws ConfigOpFailedException {
		delete(getConsumer(supplier, shadowPrefix), "consumer");
	}
}
