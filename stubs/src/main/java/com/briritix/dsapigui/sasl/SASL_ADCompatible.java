// Stand-in for the maker's absent directory GUI library: SASL mapping like a Windows directory (user naming attribute, users container, suffix).
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;

public class SASL_ADCompatible extends SASL_Object {
	private final AttributeType userNameAttr;
	private final DN container;
	private final DN suffix;

	public SASL_ADCompatible(AttributeType userNameAttr, DN container, DN suffix) {
		this.userNameAttr = userNameAttr;
		this.container = container;
		this.suffix = suffix;
	}

	public AttributeType getUserNameAttrType() {
		return userNameAttr;
	}

	public DN getContainer() {
		return container;
	}

	public DN getSuffix() {
		return suffix;
	}

	@Override
	public MAPPING_RULES getMappingRule() {
		return MAPPING_RULES.ACTIVE_DIRECTORY;
	}

	@Override
	protected Object[] values() {
		return new Object[] { userNameAttr, container, suffix };
	}
}
