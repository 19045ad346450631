// Stand-in for the maker's absent directory API library: the library's version information.
package com.briritix.dsapi;

public class DSapi {
	private DSapi() {
	}

	/** The stand-in's version, with the LDAP SDK it runs on when full. */
	public static String getBuildVersion(boolean full) {
		String v = DSapi.class.getPackage().getImplementationVersion();
		if (v == null)
			v = "stand-in";
		if (full)
			v += " (" + com.unboundid.ldap.sdk.Version.FULL_VERSION_STRING + ")";
		return v;
	}
}
