// Stand-in for the maker's absent directory GUI library: what the two domain-based SASL mappings share (search base, default domain, user and domain attribute types).
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public abstract class SASL_DomainSearch extends SASL_Object {
	private final DN searchBaseDN;
	private final String defaultDomain;
	private final AttributeType userNameAttr;
	private final AttributeType domainAttr;

	SASL_DomainSearch(DN searchBaseDN, String defaultDomain, AttributeType userNameAttr, AttributeType domainAttr) {
		this.searchBaseDN = searchBaseDN;
		this.defaultDomain = defaultDomain;
		this.userNameAttr = userNameAttr;
		this.domainAttr = domainAttr;
	}

	public DN getSearchBaseDN() {
		return searchBaseDN;
	}

	public String getDefaultDomain() {
		return defaultDomain;
	}

	/** The user naming attribute (with two searches: the user match attribute). */
	public AttributeType getUserNameAttrType() {
		return userNameAttr;
	}

	public AttributeType getDomainAttrType() {
		return domainAttr;
	}

	@Override
	protected Object[] values() {
		return new Object[] { searchBaseDN, defaultDomain, userNameAttr, domainAttr };
	}
}
