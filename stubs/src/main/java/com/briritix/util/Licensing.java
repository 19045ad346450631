// Stand-in for the maker's absent utility library: names the products whose licence is checked.
package com.briritix.util;

public class Licensing {
	/** The products a licence check can be asked about. */
	public enum LicensedProduct {
		MVAULT
	}

	private Licensing() {
	}
}
