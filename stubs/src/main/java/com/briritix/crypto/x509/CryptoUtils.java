// Stand-in for the maker's absent crypto library: the enumerations of key types, TLS cipher suites, TLS support flags and TLS client verification.
package com.briritix.crypto.x509;

public class CryptoUtils {

	/** The key types a server holds one TLS identity each for. */
	public enum BRIRITIX_SUPPORTED_KEY_TYPES {
		RSA, DSA, ECDSA;

		/**
		 * The key type for a key or certificate algorithm name, ignoring case ("EC", as the JDK says,
		 * is ECDSA); null when the algorithm is not supported.
		 */
		public static BRIRITIX_SUPPORTED_KEY_TYPES convertToSupportedKeyType(String algorithm) {
			if (algorithm == null) {
				return null;
			}
			if (algorithm.equalsIgnoreCase("EC")) {
				return ECDSA;
			}
			for (BRIRITIX_SUPPORTED_KEY_TYPES type : values()) {
				if (type.name().equalsIgnoreCase(algorithm)) {
					return type;
				}
			}
			return null;
		}
	}

	/** TLS cipher suites by their IANA registry names (as the JDK names them too) and codes. */
	public enum CIPHER_SUITES {
		TLS_RSA_WITH_AES_128_CBC_SHA(0x002F),
		TLS_DHE_DSS_WITH_AES_128_CBC_SHA(0x0032),
		TLS_DHE_RSA_WITH_AES_128_CBC_SHA(0x0033),
		TLS_RSA_WITH_AES_256_CBC_SHA(0x0035),
		TLS_DHE_DSS_WITH_AES_256_CBC_SHA(0x0038),
		TLS_DHE_RSA_WITH_AES_256_CBC_SHA(0x0039),
		TLS_RSA_WITH_AES_128_CBC_SHA256(0x003C),
		TLS_RSA_WITH_AES_256_CBC_SHA256(0x003D),
		TLS_DHE_DSS_WITH_AES_128_CBC_SHA256(0x0040),
		TLS_DHE_RSA_WITH_AES_128_CBC_SHA256(0x0067),
		TLS_DHE_DSS_WITH_AES_256_CBC_SHA256(0x006A),
		TLS_DHE_RSA_WITH_AES_256_CBC_SHA256(0x006B),
		TLS_RSA_WITH_AES_128_GCM_SHA256(0x009C),
		TLS_RSA_WITH_AES_256_GCM_SHA384(0x009D),
		TLS_DHE_RSA_WITH_AES_128_GCM_SHA256(0x009E),
		TLS_DHE_RSA_WITH_AES_256_GCM_SHA384(0x009F),
		TLS_DHE_DSS_WITH_AES_128_GCM_SHA256(0x00A2),
		TLS_DHE_DSS_WITH_AES_256_GCM_SHA384(0x00A3),
		TLS_AES_128_GCM_SHA256(0x1301),
		TLS_AES_256_GCM_SHA384(0x1302),
		TLS_CHACHA20_POLY1305_SHA256(0x1303),
		TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA(0xC009),
		TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA(0xC00A),
		TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA(0xC013),
		TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA(0xC014),
		TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256(0xC023),
		TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384(0xC024),
		TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256(0xC027),
		TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384(0xC028),
		TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(0xC02B),
		TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384(0xC02C),
		TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256(0xC02F),
		TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384(0xC030),
		TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256(0xCCA8),
		TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256(0xCCA9),
		TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256(0xCCAA);

		private final int value;

		private CIPHER_SUITES(int value) {
			this.value = value;
		}

		/** The suite's two-byte code. */
		public int getValue() {
			return value;
		}
	}

	/** Named bits of DSE.TLSSupportFlags. */
	public enum TLS_SUPPORT_FLAGS {
		rejectSSLv2Hello(0, "Reject SSLv2 Hello",
				"Refuse connections that open with an SSL version 2 compatible Client Hello"),
		enableAllWorkArounds(1, "Enable all work-arounds",
				"Tolerate the known protocol deviations of other TLS implementations"),
		disableTLSv1(2, "Disable TLS 1.0",
				"Refuse connections that negotiate TLS version 1.0"),
		disableTLSv1dot1(3, "Disable TLS 1.1",
				"Refuse connections that negotiate TLS version 1.1"),
		serverCipherPreference(4, "Prefer the server's cipher suite order",
				"Choose the cipher suite by the server's order of preference rather than the client's");

		private final int value;
		private final String text;
		private final String descriptionText;

		private TLS_SUPPORT_FLAGS(int value, String text, String descriptionText) {
			this.value = value;
			this.text = text;
			this.descriptionText = descriptionText;
		}

		/** The bit index in the BIT STRING. */
		public int getValue() {
			return value;
		}

		public String getText() {
			return text;
		}

		public String getDescriptionText() {
			return descriptionText;
		}
	}

	/** Named bits of DSE.TLSVerifyClient. */
	public enum TLS_VERIFY_CLIENT {
		none(0, "Clients are not asked for a certificate"),
		optional(1, "Clients are asked for a certificate; one that is presented must verify"),
		required(2, "Clients must present a certificate that verifies");

		private final int value;
		private final String description;

		private TLS_VERIFY_CLIENT(int value, String description) {
			this.value = value;
			this.description = description;
		}

		/** The bit index in the BIT STRING. */
		public int getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}
	}
}
