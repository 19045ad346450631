// Stand-in for the maker's absent directory API library: a generic failure of a library operation.
package com.briritix.dsapi;

public class OperationFailedException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public OperationFailedException(String message) {
		super(message);
	}

	public OperationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
