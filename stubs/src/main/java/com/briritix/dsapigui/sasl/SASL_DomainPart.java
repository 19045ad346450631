// Stand-in for the maker's absent directory GUI library: SASL mapping that searches below a base using the userid's domain part.
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public class SASL_DomainPart extends SASL_Object {
	private final DN searchBaseDN;
	private final String defaultDomain;
	private final AttributeType userNameAttr;
	private final AttributeType domainAttr;

	public SASL_DomainPart(DN searchBaseDN, String defaultDomain, AttributeType userNameAttr, AttributeType domainAttr) {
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

	public AttributeType getUserNameAttrType() {
		return userNameAttr;
	}

	public AttributeType getDomainAttrType() {
		return domainAttr;
	}

	@Override
	public MAPPING_RULES getMappingRule() {
		return MAPPING_RULES.DOMAINPART_SEARCH;
	}

	@Override
	protected Object[] values() {
		return new Object[] { searchBaseDN, defaultDomain, userNameAttr, domainAttr };
	}
}
