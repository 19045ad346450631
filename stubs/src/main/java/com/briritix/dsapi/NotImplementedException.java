// Stand-in for the maker's absent directory API library: the server or library does not support the request.
package com.briritix.dsapi;

public class NotImplementedException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException(String message) {
		super(message);
	}

	public NotImplementedException(String message, Throwable cause) {
		super(message, cause);
	}
}
