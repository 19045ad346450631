// Stand-in for the maker's absent directory configuration library: a configuration read or write on the server failed.
package com.briritix.dsapi.config;

import com.briritix.dsapi.DSAPIException;

public class ConfigOpFailedException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public ConfigOpFailedException(String message) {
		super(message);
	}

	public ConfigOpFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
