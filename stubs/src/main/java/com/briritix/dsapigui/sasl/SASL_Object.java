// Stand-in for the maker's absent directory GUI library: base of the SASL mapping-rule value objects (value equality, validity check).
package com.briritix.dsapigui.sasl;

import java.util.Arrays;
import java.util.Objects;

public abstract class SASL_Object {
	private String inputError;

	public abstract MAPPING_RULES getMappingRule();

	/** The values that make up this rule, in a fixed order (for equality). */
	protected abstract Object[] values();

	/**
	 * Null when valid, otherwise the reason. Every value may be absent (an absent attribute type
	 * means the server's default one); only text that did not parse makes a rule invalid.
	 */
	public String isValid() {
		return inputError;
	}

	/** Records text that an editor could not parse into a value; it makes isValid() fail. */
	public void setInputError(String error) {
		inputError = error;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || o.getClass() != getClass()) return false;
		SASL_Object other = (SASL_Object) o;
		return Objects.equals(inputError, other.inputError) && Arrays.equals(values(), other.values());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values());
	}
}
