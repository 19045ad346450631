// Stand-in for the maker's absent directory API library: thrown for an unknown or invalid attribute type name.
package com.briritix.dsapi;

public class BadAttributeTypeException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public BadAttributeTypeException(String message) {
		super(message);
	}

	public BadAttributeTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
