// Stand-in for the maker's absent service-management library: failure of a service-control operation, with a readable message.
package com.briritix.service2;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
