// Stand-in for the maker's absent crypto library: the unchecked failure type of its certificate and key operations.
package com.briritix.crypto.x509;

public class CryptoException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
