// Stand-in for the maker's absent directory GUI library: SASL mapping that searches below a base using the userid's domain part.
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public class SASL_DomainPart extends SASL_DomainSearch {
	public SASL_DomainPart(DN searchBaseDN, String defaultDomain, AttributeType userNameAttr, AttributeType domainAttr) {
		super(searchBaseDN, defaultDomain, userNameAttr, domainAttr);
	}

	@Override
	public MAPPING_RULES getMappingRule() {
		return MAPPING_RULES.DOMAINPART_SEARCH;
	}
}
