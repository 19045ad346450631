// Stand-in for the maker's absent directory configuration library: the DSA's failover group membership (its failover entry).
package com.briritix.dsapi.config;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class FailoverManager {
	private final ConfigManager cm;
	private FailoverEntry entry;

	FailoverManager(ConfigManager cm) {
		this.cm = cm;
	}

	synchronized void set(FailoverEntry e) {
		entry = e;
	}

	/** The failover entry, null when the DSA is in no group. */
	public synchronized FailoverEntry getFailoverEntry() {
		return entry;
	}

	/** On the group's master: takes a member out of the group's list. */
	public void removeMember(DN member) throws DSAPIException {
		try {
			ConfigObject.conn(cm.getSession()).modify(FailoverEntry.RDN + "," + Schema.CONFIG,
					new Modification(ModificationType.DELETE, "failoverMember", member.toString()));
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot remove " + member + " from the failover group: " + e.getMessage(), e);
		}
		cm.loadConfigObject(ConfigManager.ConfigObjectClass.ALL_CONFIG);
	}
}
