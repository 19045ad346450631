// Stand-in for the maker's absent directory API library: a signed operation failed.
package com.briritix.dsapi;

public class SignedOpFailedException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public SignedOpFailedException(String message) {
		super(message);
	}

	public SignedOpFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
