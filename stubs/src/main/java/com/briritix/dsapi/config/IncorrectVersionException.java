// Stand-in for the maker's absent directory configuration library: the server's configuration version is not supported.
package com.briritix.dsapi.config;

import com.briritix.dsapi.DSAPIException;

public class IncorrectVersionException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public IncorrectVersionException(String message) {
		super(message);
	}

	public IncorrectVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
