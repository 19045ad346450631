// Stand-in for the maker's absent directory configuration library: one attribute index of a database backend (an entry below the GDAM's entry).
package com.briritix.dsapi.config;

import com.unboundid.ldap.sdk.Entry;

public class IndexEntry {
	public enum IndexMatchType {
		EQUALITY_MATCH("equality"),
		PRESENCE_MATCH("presence"),
		SUBSTRINGS_MATCH("substrings"),
		ORDERING_MATCH("ordering"),
		APPROX_MATCH("approximate"),
		UNKNOWN_MATCH("unknown");

		private final String text;

		IndexMatchType(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final String name;
	private final String attrType;
	private final IndexMatchType match;
	private final String state;

	IndexEntry(Entry e) {
		name = e.getAttributeValue("cn");
		attrType = e.getAttributeValue("indexAttribute");
		IndexMatchType m = IndexMatchType.UNKNOWN_MATCH;
		for (IndexMatchType t : IndexMatchType.values())
			if (t.name().equalsIgnoreCase(e.getAttributeValue("indexMatch")))
				m = t;
		match = m;
		state = e.getAttributeValue("indexState");
	}

	public String getName() {
		return name;
	}

	public String getAttrTypeString() {
		return attrType;
	}

	public String getMatchTypeString() {
		return match.toString();
	}

	public String getIndexStateString() {
		return state == null ? "unknown" : state;
	}
}
