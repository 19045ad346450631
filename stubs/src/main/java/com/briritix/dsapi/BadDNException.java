// Stand-in for the maker's absent directory API library: thrown when text is not a valid distinguished name.
package com.briritix.dsapi;

public class BadDNException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public BadDNException(String message) {
		super(message);
	}

	public BadDNException(String message, Throwable cause) {
		super(message, cause);
	}
}
