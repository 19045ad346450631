// Stand-in for the maker's absent directory configuration library: a configuration attribute of the schema with its default value.
package com.briritix.dsapi.config;

public class SchemaAttribute<T> {
	/** The attribute's name in the configuration entries. */
	final String name;
	private final T defaultValue;

	SchemaAttribute(String name, T defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public T getDefaultValue() {
		return defaultValue;
	}
}
