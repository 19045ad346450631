// Stand-in for the maker's absent directory configuration library: this DSA's knowledge of one peer DSA (address and authentication per protocol).
package com.briritix.dsapi.config;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.ldap.sdk.Entry;

public class PeerEntry extends ConfigObject {
	PeerEntry(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	public DN getDSADN() {
		return getDn("peerDSA");
	}

	public PresentationAddress getPresentationAddress() {
		String s = str("presentationAddress");
		try {
			return s == null ? null : new PresentationAddress(s);
		} catch (Exception e) {
			return null;
		}
	}

	public void setPA(PresentationAddress pa) {
		setStr("presentationAddress", pa == null ? null : pa.toString());
	}

	static String authAttr(Protocol p) {
		return p == Protocol.DSP ? "dspAuth" : "dispAuth";
	}

	public PeerAuthData getAuthData(Protocol p) {
		return PeerAuthData.decode(str(authAttr(p)));
	}

	public void setAuthInfo(Protocol p, PeerAuthData data) {
		setStr(authAttr(p), data == null ? null : data.encode());
	}

	@Override
	public String toString() {
		return String.valueOf(getDSADN());
	}
}
