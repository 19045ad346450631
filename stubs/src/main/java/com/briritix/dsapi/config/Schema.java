// Stand-in for the maker's absent directory configuration library: the names of the configuration subtree, attribute types and object classes the console uses.
package com.briritix.dsapi.config;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public class Schema {
	/** The root of the configuration subtree of every server. */
	public static DN d3ConfigDN;
	public static AttributeType at_objectClass;
	public static AttributeType at_userPassword;
	/** Object classes of the configuration entry that switch password policy features on. */
	public static String oc_pwdPolicy = "pwdPolicy";
	public static String oc_pwdPolicy2 = "briritixPwdPolicy";
	public static String oc_pwdHashSchemePolicy = "briritixPwdHashSchemePolicy";

	static final String CONFIG = "cn=configuration";

	static {
		init();
	}

	public static synchronized void init() {
		if (d3ConfigDN != null)
			return;
		try {
			d3ConfigDN = new DN(CONFIG);
			at_objectClass = new AttributeType("objectClass");
			at_userPassword = new AttributeType("userPassword");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot set up the configuration schema", e);
		}
	}
}
