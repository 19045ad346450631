// Stand-in for the maker's absent directory API library: a distinguished name, parsed and compared by value (UnboundID does the parsing).
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;

public class DN implements Comparable<DN> {
	private final com.unboundid.ldap.sdk.DN dn;

	public DN(String dn) throws BadDNException {
		if (dn == null)
			throw new BadDNException("No distinguished name given");
		try {
			this.dn = new com.unboundid.ldap.sdk.DN(dn.trim());
		} catch (LDAPException e) {
			throw new BadDNException("Invalid distinguished name '" + dn + "': " + e.getExceptionMessage(), e);
		}
	}

	/** True when parent is a proper ancestor of this DN. */
	public boolean isChildOf(DN parent) {
		return parent != null && dn.isDescendantOf(parent.dn, false);
	}

	@Override
	public int compareTo(DN other) {
		return dn.compareTo(other.dn);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DN && dn.equals(((DN) o).dn);
	}

	@Override
	public int hashCode() {
		return dn.hashCode();
	}

	@Override
	public String toString() {
		return dn.toString();
	}
}
