// Stand-in for the maker's absent directory API library: thrown when a value (e.g. an address) has bad syntax or no usable part.
package com.briritix.dsapi;

public class BadSyntaxException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public BadSyntaxException(String message) {
		super(message);
	}

	public BadSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
