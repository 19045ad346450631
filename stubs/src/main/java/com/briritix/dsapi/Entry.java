// Stand-in for the maker's absent directory API library: an entry read from the directory, with attribute lookup by type.
package com.briritix.dsapi;

import java.util.Arrays;

public class Entry {
	private final com.unboundid.ldap.sdk.Entry entry;

	public Entry(com.unboundid.ldap.sdk.Entry entry) {
		this.entry = entry;
	}

	/** The attribute of that type, or null when the entry has none. */
	public Attribute getAttribute(AttributeType type) {
		com.unboundid.ldap.sdk.Attribute a = entry.getAttribute(type.getOID());
		if (a == null)
			a = entry.getAttribute(type.getAttributeTypeName());
		if (a == null)
			return null;
		return new Attribute(type, Arrays.asList(a.getValues()));
	}
}
