// Stand-in for the maker's absent directory server: the supplier side of shadowing; copies an agreement's area to the consumer over LDAP and records the outcome on both agreements.
package com.briritix.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.StaticUtils;

public class ShadowSupplier {
	private static final String CONFIG = "cn=configuration";
	private static final String PEERS = "cn=peers," + CONFIG;
	private static final String AGREEMENTS = "cn=agreements," + CONFIG;
	private static final int TIMEOUT_MS = 10000;

	/** Carries out the forced update requested on the agreement entry agreementDn of server. */
	public static void carryOut(InMemoryDirectoryServer server, String agreementDn) throws LDAPException {
		Entry agreement = server.getEntry(agreementDn);
		if (agreement == null)
			return;
		String now = StaticUtils.encodeGeneralizedTime(new Date());
		String self = value(server, CONFIG, "dsaDN");
		String group = value(server, CONFIG, "failoverGroup");
		String consumer = agreement.getAttributeValue("peerDSA");
		String prefix = agreement.getAttributeValue("shadowPrefix");
		boolean total = "TRUE".equalsIgnoreCase(agreement.getAttributeValue("forceUpdateTotal"));
		String error = null;
		int code = 0;
		LDAPConnection c = null;
		try {
			if (!agreement.hasObjectClass("briritixSupplierAgreement"))
				throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "Only the supplier carries out an update");
			if (consumer == null || prefix == null || new DN(prefix).isDescendantOf(CONFIG, true))
				throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "The agreement names no area that can be shadowed");
			c = connect(server, consumer, self);
			copy(server, c, prefix, total);
			String consumerAgreement = findConsumerAgreement(c, prefix, self, group);
			if (consumerAgreement != null)
				c.modify(consumerAgreement, success(now));
		} catch (LDAPException e) {
			code = e.getResultCode().intValue();
			error = e.getResultCode() + ": " + (e.getDiagnosticMessage() != null ? e.getDiagnosticMessage() : e.getMessage());
			if (c != null)
				try {
					String consumerAgreement = findConsumerAgreement(c, prefix, self, group);
					if (consumerAgreement != null)
						c.modify(consumerAgreement, failure(now, code, error));
				} catch (LDAPException x) {
					// the consumer could not be told
				}
		} finally {
			if (c != null)
				c.close();
		}
		List<Modification> mods = new ArrayList<>(error == null ? success(now) : failure(now, code, error));
		mods.add(new Modification(ModificationType.DELETE, "forceUpdateTime"));
		mods.add(new Modification(ModificationType.DELETE, "forceUpdateTotal"));
		server.modify(agreementDn, mods);
	}

	private static List<Modification> success(String now) {
		List<Modification> m = new ArrayList<>();
		m.add(new Modification(ModificationType.REPLACE, "lastUpdateTime", now));
		m.add(new Modification(ModificationType.REPLACE, "lastSuccessTime", now));
		m.add(new Modification(ModificationType.REPLACE, "lastError", "0"));
		m.add(new Modification(ModificationType.REPLACE, "lastErrorString"));
		return m;
	}

	private static List<Modification> failure(String now, int code, String text) {
		List<Modification> m = new ArrayList<>();
		m.add(new Modification(ModificationType.REPLACE, "lastUpdateTime", now));
		m.add(new Modification(ModificationType.REPLACE, "lastErrorTime", now));
		m.add(new Modification(ModificationType.REPLACE, "lastError", String.valueOf(code == 0 ? ResultCode.OTHER.intValue() : code)));
		m.add(new Modification(ModificationType.REPLACE, "lastErrorString", text));
		return m;
	}

	private static String value(InMemoryDirectoryServer server, String dn, String attr) throws LDAPException {
		Entry e = server.getEntry(dn);
		return e == null ? null : e.getAttributeValue(attr);
	}

	/** Connects to the consumer's first LDAP address, binding as this DSA with the DISP password it sends, if any. */
	private static LDAPConnection connect(InMemoryDirectoryServer server, String consumer, String self) throws LDAPException {
		String peerDn = new DN(new RDN("cn", consumer), new DN(PEERS)).toString();
		Entry peer = server.getEntry(peerDn);
		if (peer == null)
			throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "No peer entry for the consumer " + consumer);
		String pa = peer.getAttributeValue("presentationAddress");
		String host = null;
		int port = -1;
		if (pa != null)
			for (String a : pa.trim().split("\\s+"))
				if (a.startsWith("ldap://")) {
					String hp = a.substring(7);
					int i = hp.lastIndexOf(':');
					host = i < 0 ? hp : hp.substring(0, i);
					port = i < 0 ? 389 : Integer.parseInt(hp.substring(i + 1).replaceAll("/.*", ""));
					break;
				}
		if (host == null)
			throw new LDAPException(ResultCode.CONNECT_ERROR, "The consumer " + consumer + " has no LDAP address");
		LDAPConnection c = new LDAPConnection(host, port);
		c.getConnectionOptions().setResponseTimeoutMillis(TIMEOUT_MS);
		String password = authPassword(peer.getAttributeValue("dispAuth"), 2);
		if (password != null && self != null) {
			try {
				c.bind(self, password);
			} catch (LDAPException e) {
				c.close();
				throw new LDAPException(e.getResultCode(), "The consumer refused the supplier's credentials: " + e.getDiagnosticMessage());
			}
		}
		return c;
	}

	/** A password of a peer entry's DISP authentication (mode;modes;x<hex sent>;x<hex expected>): field 2 is sent, 3 expected. */
	static String authPassword(String auth, int field) {
		if (auth == null)
			return null;
		String[] p = auth.split(";", -1);
		if (p.length < 4 || p[field].length() < 2)
			return null;
		byte[] b = new byte[(p[field].length() - 1) / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(p[field].substring(1 + 2 * i, 3 + 2 * i), 16);
		return new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Copies the subtree at prefix to the consumer; a total update also removes what the supplier does not hold. */
	private static void copy(InMemoryDirectoryServer server, LDAPConnection c, String prefix, boolean total) throws LDAPException {
		List<SearchResultEntry> mine = server.search(prefix, SearchScope.SUB, "(objectClass=*)", "*").getSearchEntries();
		List<Entry> sorted = new ArrayList<>(mine);
		sorted.sort(Comparator.comparingInt(ShadowSupplier::depth));
		Set<DN> held = new HashSet<>();
		for (Entry e : sorted) {
			held.add(e.getParsedDN());
			Entry theirs = c.getEntry(e.getDN(), "*");
			if (theirs == null) {
				c.add(e);
				continue;
			}
			List<Modification> mods = new ArrayList<>();
			for (Attribute a : e.getAttributes())
				if (total || !a.equals(theirs.getAttribute(a.getName())))
					mods.add(new Modification(ModificationType.REPLACE, a.getName(), a.getRawValues()));
			for (Attribute a : theirs.getAttributes())
				if (!e.hasAttribute(a.getName()))
					mods.add(new Modification(ModificationType.DELETE, a.getName()));
			if (!mods.isEmpty())
				c.modify(e.getDN(), mods);
		}
		if (total) {
			List<SearchResultEntry> theirs = new ArrayList<>(c.search(prefix, SearchScope.SUB, "(objectClass=*)", "1.1").getSearchEntries());
			theirs.sort(Comparator.comparingInt(ShadowSupplier::depth).reversed());
			for (SearchResultEntry e : theirs)
				if (!held.contains(e.getParsedDN()))
					c.delete(e.getDN());
		}
	}

	private static int depth(Entry e) {
		try {
			return e.getParsedDN().getRDNs().length;
		} catch (LDAPException x) {
			return 0;
		}
	}

	/** The consumer's agreement for this area with this supplier (or the supplier's failover group). */
	private static String findConsumerAgreement(LDAPConnection c, String prefix, String self, String group) throws LDAPException {
		DN area = new DN(prefix);
		for (SearchResultEntry e : c.search(AGREEMENTS, SearchScope.ONE, "(objectClass=briritixConsumerAgreement)", "peerDSA", "shadowPrefix")
				.getSearchEntries()) {
			try {
				String peer = e.getAttributeValue("peerDSA");
				String p = e.getAttributeValue("shadowPrefix");
				if (p == null || peer == null || !new DN(p).equals(area))
					continue;
				DN pd = new DN(peer);
				if ((self != null && pd.equals(new DN(self))) || (group != null && pd.equals(new DN(group))))
					return e.getDN();
			} catch (LDAPException x) {
				// a malformed agreement: not ours
			}
		}
		return null;
	}
}
