// Stand-in for the maker's absent directory configuration library: the DSA's peer entries (cn=peers,cn=configuration), keyed by the peer's DSA DN.
package com.briritix.dsapi.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

public class PeerManager {
	static final String CONTAINER = "cn=peers," + Schema.CONFIG;
	private final BriritixDirectorySession ds;
	private final Map<DN, PeerEntry> peers = new LinkedHashMap<>();

	PeerManager(BriritixDirectorySession ds) {
		this.ds = ds;
	}

	synchronized void set(List<Entry> entries) {
		peers.clear();
		for (Entry e : entries) {
			PeerEntry p = new PeerEntry(ds, e);
			if (p.getDSADN() != null)
				peers.put(p.getDSADN(), p);
		}
	}

	public synchronized PeerEntry get(DN dsa) {
		return dsa == null ? null : peers.get(dsa);
	}

	public synchronized Map<DN, PeerEntry> get() {
		return new LinkedHashMap<>(peers);
	}

	static String entryDn(DN dsa) throws LDAPException {
		return new com.unboundid.ldap.sdk.DN(new RDN("cn", dsa.toString()), new com.unboundid.ldap.sdk.DN(CONTAINER)).toString();
	}

	public void delete(DN dsa) throws DSAPIException {
		PeerEntry p = get(dsa);
		try {
			ConfigObject.conn(ds).delete(p != null ? p.entryDn : entryDn(dsa));
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot delete the peer " + dsa + ": " + e.getMessage(), e);
		}
		synchronized (this) {
			peers.remove(dsa);
		}
	}

	public PeerEntry create(DN dsa, PresentationAddress pa, PeerAuthData dspAuth, PeerAuthData dispAuth)
			throws ConfigOpFailedException, ReadFailedException {
		try {
			Entry e = new Entry(entryDn(dsa), new Attribute("objectClass", "top", ConfigManager.OC_PEER),
					new Attribute("cn", dsa.toString()), new Attribute("peerDSA", dsa.toString()));
			if (pa != null)
				e.addAttribute("presentationAddress", pa.toString());
			if (dspAuth != null)
				e.addAttribute(PeerEntry.authAttr(Protocol.DSP), dspAuth.encode());
			if (dispAuth != null)
				e.addAttribute(PeerEntry.authAttr(Protocol.DISP), dispAuth.encode());
			ConfigObject.conn(ds).add(e);
			PeerEntry p = new PeerEntry(ds, e);
			synchronized (this) {
				peers.put(dsa, p);
			}
			return p;
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot create the peer " + dsa + ": " + e.getMessage(), e);
		}
	}
}
