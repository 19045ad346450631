// Stand-in for the maker's absent directory GUI library: SASL mapping by two searches (the domain's entry, then the user below it).
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public class SASL_TwoSearches extends SASL_Object {
	private final DN searchBaseDN;
	private final String defaultDomain;
	private final AttributeType userMatchAttr;
	private final AttributeType domainAttr;

	public SASL_TwoSearches(DN searchBaseDN, String defaultDomain, AttributeType userMatchAttr, AttributeType domainAttr) {
		this.searchBaseDN = searchBaseDN;
		this.defaultDomain = defaultDomain;
		this.userMatchAttr = userMatchAttr;
		this.domainAttr = domainAttr;
	}

	public DN getSearchBaseDN() {
		return searchBaseDN;
	}

	public String getDefaultDomain() {
		return defaultDomain;
	}

	/** The user match attribute. */
	public AttributeType getUserNameAttrType() {
		return userMatchAttr;
	}

	public AttributeType getDomainAttrType() {
		return domainAttr;
	}

	@Override
	public MAPPING_RULES getMappingRule() {
		return MAPPING_RULES.TWO_SEARCHES;
	}

	@Override
	protected Object[] values() {
		return new Object[] { searchBaseDN, defaultDomain, userMatchAttr, domainAttr };
	}
}
