// Stand-in for the maker's absent directory GUI library: the SASL user-to-entry mapping rules and their integer codes as kept in the server's configuration.
package com.briritix.dsapigui.sasl;

public enum MAPPING_RULES {
	ACTIVE_DIRECTORY(1, "Windows directory compatible"),
	DOMAINPART_SEARCH(2, "Search using the domain part"),
	TWO_SEARCHES(3, "Two searches (domain, then user)"),
	SINGLE_SEARCH(4, "Single search on the full userid");

	/** The rule used when the configuration holds no (or an unknown) code. */
	public static final MAPPING_RULES DEFAULT = DOMAINPART_SEARCH;

	private final int code;
	private final String text;

	MAPPING_RULES(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	/** Never null: a null or unknown code gives DEFAULT. */
	public static MAPPING_RULES convertIntToValue(Integer code) {
		if (code != null) {
			for (MAPPING_RULES r : values()) {
				if (r.code == code.intValue()) return r;
			}
		}
		return DEFAULT;
	}

	@Override
	public String toString() {
		return text;
	}
}
