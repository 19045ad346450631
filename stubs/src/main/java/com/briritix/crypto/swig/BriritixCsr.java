// Stand-in for the maker's absent native crypto binding: random passphrases for identity files (JDK SecureRandom).
package com.briritix.crypto.swig;

import java.security.SecureRandom;
import java.util.Base64;

public class BriritixCsr {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A fresh random passphrase of 32 URL-safe Base64 characters (one line). */
	public static String x509_generate_passphrase() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
