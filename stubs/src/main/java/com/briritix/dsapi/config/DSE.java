// Stand-in for the maker's absent directory configuration library: one DSA-specific entry read from a server, its DSE type and its entry.
package com.briritix.dsapi.config;

import com.briritix.dsapi.Entry;
import com.briritix.dsapi.syntax.DSEType;

public class DSE {
	private final DSEType type;
	private final Entry entry;

	DSE(DSEType type, Entry entry) {
		this.type = type;
		this.entry = entry;
	}

	public DSEType dseType() {
		return type;
	}

	public Entry getEntry() {
		return entry;
	}
}
