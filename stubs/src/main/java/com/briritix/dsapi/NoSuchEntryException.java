// Stand-in for the maker's absent directory API library: the target entry does not exist.
package com.briritix.dsapi;

public class NoSuchEntryException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public NoSuchEntryException(String message) {
		super(message);
	}

	public NoSuchEntryException(String message, Throwable cause) {
		super(message, cause);
	}
}
