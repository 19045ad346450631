// Stand-in for the maker's absent directory configuration library: the LDAP change-log entry; while it exists the DSA logs changes.
package com.briritix.dsapi.config;

import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Entry;

public class LDAPChangelogEntry extends ConfigObject {
	static final String RDN = "cn=ldap changelog";

	LDAPChangelogEntry(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	/** Lifetime of a change record, in seconds. */
	public int getMaxEntryAge() {
		Integer i = getInt(SchemaObjects.changeLogMaxEntryAge.name);
		return i != null ? i : SchemaObjects.changeLogMaxEntryAge.getDefaultValue();
	}

	public void setMaxEntryAge(int v) {
		setInt(SchemaObjects.changeLogMaxEntryAge.name, v);
	}

	/** Interval between prunes, in seconds. */
	public int getPrunePeriod() {
		Integer i = getInt(SchemaObjects.changeLogPrunePeriod.name);
		return i != null ? i : SchemaObjects.changeLogPrunePeriod.getDefaultValue();
	}

	public void setPrunePeriod(int v) {
		setInt(SchemaObjects.changeLogPrunePeriod.name, v);
	}
}
