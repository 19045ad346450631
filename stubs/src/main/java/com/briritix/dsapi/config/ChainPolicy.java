// Stand-in for the maker's absent directory configuration library: the protocols a DSA uses for chaining, in the order it tries them.
package com.briritix.dsapi.config;

public enum ChainPolicy {
	DSP_THEN_LDAP("DSP, then LDAP"),
	DSP_ONLY("DSP only"),
	LDAP_ONLY("LDAP only"),
	LDAP_THEN_DSP("LDAP, then DSP"),
	NONE("No chaining");

	private final String text;

	ChainPolicy(String text) {
		this.text = text;
	}

	public String userFriendlyStr() {
		return text;
	}

	public static ChainPolicy getPolicy(int index) {
		return values()[index];
	}
}
