// Stand-in for the maker's absent directory GUI library: SASL mapping by one search matching the whole userid.
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public class SASL_SingleSearch extends SASL_Object {
	private final DN searchBaseDN;
	private final AttributeType fullMatchAttr;

	public SASL_SingleSearch(DN searchBaseDN, AttributeType fullMatchAttr) {
		this.searchBaseDN = searchBaseDN;
		this.fullMatchAttr = fullMatchAttr;
	}

	public DN getSearchBaseDN() {
		return searchBaseDN;
	}

	/** The full-match attribute. */
	public AttributeType getUserNameAttrType() {
		return fullMatchAttr;
	}

	@Override
	public MAPPING_RULES getMappingRule() {
		return MAPPING_RULES.SINGLE_SEARCH;
	}

	@Override
	protected Object[] values() {
		return new Object[] { searchBaseDN, fullMatchAttr };
	}
}
