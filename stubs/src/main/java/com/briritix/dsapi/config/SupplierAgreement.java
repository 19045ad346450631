// Stand-in for the maker's absent directory configuration library: a shadowing agreement held by the supplier; its peer is the consumer.
package com.briritix.dsapi.config;

import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Entry;

public class SupplierAgreement extends ShadowAgreement {
	SupplierAgreement(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	@Override
	String role() {
		return "supplier";
	}

	public Boolean getForbidAutoTotal() {
		return getBool("forbidAutoTotal");
	}

	public void setForbidAutoTotal(boolean b) {
		setBool("forbidAutoTotal", b);
	}
}
