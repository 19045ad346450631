// Stand-in for the maker's absent directory configuration library: the DSA's failover entry (the group's identity and its member list), read only.
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.List;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Entry;

public class FailoverEntry extends ConfigObject {
	static final String RDN = "cn=failover";

	FailoverEntry(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	/** The group's DN: the name consumers know the group's supplier by. */
	public DN getIdentityDN() {
		return getDn("failoverIdentity");
	}

	public List<DN> getFailoverGroupList() {
		List<DN> l = new ArrayList<>();
		for (String s : values("failoverMember")) {
			DN d = toDN(s);
			if (d != null)
				l.add(d);
		}
		return l;
	}
}
