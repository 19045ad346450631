// Stand-in for the maker's absent directory API library: the root of its checked exceptions.
package com.briritix.dsapi;

public class DSAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public DSAPIException(String message) {
		super(message);
	}

	public DSAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
