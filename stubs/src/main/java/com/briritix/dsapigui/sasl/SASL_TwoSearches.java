// Stand-in for the maker's absent directory GUI library: SASL mapping by two searches (the domain's entry, then the user below it).
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public class SASL_TwoSearches extends SASL_DomainSearch {
	public SASL_TwoSearches(DN searchBaseDN, String defaultDomain, AttributeType userMatchAttr, AttributeType domainAttr) {
		super(searchBaseDN, defaultDomain, userMatchAttr, domainAttr);
	}

	@Override
	public MAPPING_RULES getMappingRule() {
		return MAPPING_RULES.TWO_SEARCHES;
	}
}
