// Stand-in for the maker's absent directory configuration library: a shadowing agreement held by the consumer; its peer is the supplier.
package com.briritix.dsapi.config;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Entry;

public class ConsumerAgreement extends ShadowAgreement {
	ConsumerAgreement(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	@Override
	String role() {
		return "consumer";
	}

	public Boolean getSupplierMaster() {
		return getBool("supplierMaster");
	}

	public void setSupplierMaster(Boolean b) {
		setBool("supplierMaster", b);
	}

	public Boolean getPermitIncrReplay() {
		return getBool("permitIncrReplay");
	}

	public void setPermitIncrReplay(boolean b) {
		setBool("permitIncrReplay", b);
	}

	/** The database backend (GDAM) that receives the copied area. */
	public DN getSubtreeReference() {
		return getDn("subtreeReference");
	}

	public void setSubtreeReference(DN dn) {
		setDn("subtreeReference", dn);
	}
}
