// Stand-in for the maker's absent directory API library: one attribute of an entry, its type and its values.
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Attribute {
	private final AttributeType type;
	private final List<String> values;

	public Attribute(AttributeType type, List<String> values) {
		this.type = type;
		this.values = Collections.unmodifiableList(new ArrayList<>(values));
	}

	public AttributeType getType() {
		return type;
	}

	public List<String> getValues() {
		return values;
	}
}
