// Stand-in for the maker's absent directory API library: a plain message-carrying exception for a rejected value.
package com.briritix.dsapi;

public class BadValueException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public BadValueException(String message) {
		super(message);
	}

	public BadValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
