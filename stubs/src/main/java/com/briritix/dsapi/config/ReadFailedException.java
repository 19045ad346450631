// Stand-in for the maker's absent directory configuration library: reading configuration from the server failed.
package com.briritix.dsapi.config;

import com.briritix.dsapi.DSAPIException;

public class ReadFailedException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public ReadFailedException(String message) {
		super(message);
	}

	public ReadFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
