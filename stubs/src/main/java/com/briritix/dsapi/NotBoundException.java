// Stand-in for the maker's absent directory API library: the operation needs a bound session and this one is not bound.
package com.briritix.dsapi;

public class NotBoundException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public NotBoundException(String message) {
		super(message);
	}

	public NotBoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
