// Stand-in for the maker's absent directory configuration library: configuration jobs that span several entries (failover set-up, reverse peer authentication, DSE types).
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.List;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.NoSuchEntryException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.DSEType;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.ManageDsaITRequestControl;

public class ConfigUtil {
	private static final String FAILOVER_DN = FailoverEntry.RDN + "," + Schema.CONFIG;

	private static ConfigEntry configEntry(BriritixDirectorySession ds) throws DSAPIException {
		ConfigManager cm = ds.getConfigManager();
		if (cm == null || cm.getConfigEntry() == null)
			throw new ReadFailedException("The server's configuration has not been read", null);
		return cm.getConfigEntry();
	}

	/** Makes the session's DSA the single master of a new failover group. */
	public static void createFailoverConfig(BriritixDirectorySession ds, DN groupDN) throws DSAPIException {
		if (ds == null || groupDN == null)
			throw new ConfigOpFailedException("No session or no group name");
		DN me = configEntry(ds).getDSADN();
		try {
			writeGroup(ConfigObject.conn(ds), groupDN, me, java.util.Collections.singletonList(me));
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot create the failover configuration: " + e.getMessage(), e);
		}
		ds.getConfigManager().loadConfigObject(ConfigManager.ConfigObjectClass.ALL_CONFIG);
	}

	/** On the group's master: adds a mirror to the group's member list, and a peer entry for it. */
	public static void addMirror(BriritixDirectorySession masterDs, DN mirrorDsaDN, PresentationAddress mirrorPA) throws DSAPIException {
		if (masterDs == null || mirrorDsaDN == null)
			throw new ConfigOpFailedException("No session or no mirror name");
		ConfigManager cm = masterDs.getConfigManager();
		if (cm == null)
			throw new ReadFailedException("The server's configuration has not been read", null);
		if (cm.getFailoverManager().getFailoverEntry() == null)
			throw new ConfigOpFailedException("This directory server is not part of a failover group");
		try {
			ConfigObject.conn(masterDs).modify(FAILOVER_DN, new Modification(ModificationType.ADD, "failoverMember", mirrorDsaDN.toString()));
		} catch (LDAPException e) {
			if (e.getResultCode() != ResultCode.ATTRIBUTE_OR_VALUE_EXISTS)
				throw new ConfigOpFailedException("Cannot add the mirror: " + e.getMessage(), e);
		}
		if (cm.getPeerManager().get(mirrorDsaDN) == null)
			cm.getPeerManager().create(mirrorDsaDN, mirrorPA, new PeerAuthData(PeerAuthMode.None, null),
					new PeerAuthData(PeerAuthMode.Name, null));
		cm.loadConfigObject(ConfigManager.ConfigObjectClass.ALL_CONFIG);
		passOnGroup(cm);
	}

	/** Writes a DSA's group configuration: its failover entry (group identity, members) and its group and master. */
	private static void writeGroup(LDAPConnection c, DN groupDN, DN master, List<DN> members) throws LDAPException {
		List<String> names = new ArrayList<>();
		for (DN m : members)
			names.add(m.toString());
		if (c.getEntry(FAILOVER_DN) != null)
			c.delete(FAILOVER_DN);
		c.add(new Entry(FAILOVER_DN, new Attribute("objectClass", "top", ConfigManager.OC_FAILOVER), new Attribute("cn", "failover"),
				new Attribute("failoverIdentity", groupDN.toString()), new Attribute("failoverMember", names)));
		c.modify(Schema.CONFIG, new Modification(ModificationType.REPLACE, "failoverGroup", groupDN.toString()),
				new Modification(ModificationType.REPLACE, "failoverMaster", master.toString()));
	}

	/**
	 * The stand-in servers pass nothing on among themselves, so the master's group configuration is written to each
	 * other member at the LDAP address of its peer entry (a member that cannot be reached is left as it is).
	 */
	private static void passOnGroup(ConfigManager cm) {
		FailoverEntry fe = cm.getFailoverManager().getFailoverEntry();
		ConfigEntry ce = cm.getConfigEntry();
		for (DN member : fe.getFailoverGroupList()) {
			PeerEntry peer = cm.getPeerManager().get(member);
			if (member.equals(ce.getDSADN()) || peer == null || peer.getPresentationAddress() == null)
				continue;
			for (com.briritix.dsapi.syntax.NetworkAddress a : peer.getPresentationAddress().getNetworkAddresses())
				if (a.getType() == com.briritix.dsapi.syntax.NetworkAddress.Type.LDAP) {
					try (LDAPConnection c = new LDAPConnection(a.getHost(), a.getPort())) {
						writeGroup(c, fe.getIdentityDN(), ce.getFailoverMaster(), fe.getFailoverGroupList());
					} catch (LDAPException e) {
						// not reachable: left as it is
					}
					break;
				}
		}
	}

	/** The authentication the peer should hold for us: ours reversed (one mode and one password in basic mode). */
	public static PeerAuthData computeReverseAuthData(PeerEntry peersEntryForUs, PeerEntry ourEntryForPeer, Protocol p, boolean basicMode) {
		PeerAuthData ours = ourEntryForPeer == null ? null : ourEntryForPeer.getAuthData(p);
		if (ours == null)
			return peersEntryForUs == null ? null : peersEntryForUs.getAuthData(p);
		PeerAuthData r = ours.getReverse();
		if (basicMode)
			return new PeerAuthData(r.getAuthModeISend(), r.getPasswordISend());
		return r;
	}

	public static List<PeerAuthMode> getAllowedModes(Protocol p) {
		List<PeerAuthMode> l = new ArrayList<>();
		for (PeerAuthMode m : PeerAuthMode.values())
			if (p != Protocol.DISP || m != PeerAuthMode.None)
				l.add(m);
		return l;
	}

	/** The DSE type of dn in the session's server, read with ManageDsaIT. */
	public static DSEType getManageDSEType(BriritixDirectorySession ds, DN dn) throws DSAPIException {
		if (ds == null)
			throw new ReadFailedException("Not connected to the directory server", null);
		if (dn == null)
			throw new NoSuchEntryException("No entry name given");
		LDAPConnection c = ConfigObject.conn(ds);
		com.unboundid.ldap.sdk.DN target;
		try {
			target = new com.unboundid.ldap.sdk.DN(dn.toString());
			List<com.unboundid.ldap.sdk.DN> contexts = new ArrayList<>();
			RootDSE root = c.getRootDSE();
			if (root != null && root.getNamingContextDNs() != null)
				for (String s : root.getNamingContextDNs())
					contexts.add(new com.unboundid.ldap.sdk.DN(s));
			SearchRequest r = new SearchRequest(dn.toString(), SearchScope.BASE, "(objectClass=*)", "objectClass", "ref");
			r.addControl(new ManageDsaITRequestControl());
			SearchResult res;
			try {
				res = c.search(r);
			} catch (LDAPException e) {
				if (e.getResultCode() != ResultCode.NO_SUCH_OBJECT)
					throw e;
				res = null;
			}
			DSEType t = new DSEType();
			if (res == null || res.getEntryCount() == 0) {
				for (com.unboundid.ldap.sdk.DN nc : contexts)
					if (nc.isDescendantOf(target, false))
						t.setFlag(DSEType.Flag.GLUE);
				if (!t.hasFlag(DSEType.Flag.GLUE))
					throw new NoSuchEntryException("No such entry: " + dn);
				return t;
			}
			Entry e = res.getSearchEntries().get(0);
			if (contexts.contains(target))
				t.setFlag(DSEType.Flag.CP);
			if (e.hasObjectClass("referral"))
				t.setFlag(DSEType.Flag.SUBR);
			else if (e.hasObjectClass("subentry") || e.hasObjectClass("ldapSubentry"))
				t.setFlag(DSEType.Flag.SUBENTRY);
			else
				t.setFlag(DSEType.Flag.ENTRY);
			return t;
		} catch (LDAPException e) {
			throw new ReadFailedException("Cannot read " + dn + ": " + e.getMessage(), e);
		}
	}
}
