// Stand-in for the maker's absent ASN.1 library: the DSE module's named-bit types for a server's TLS settings.
package com.briritix.asn.modules;

import com.briritix.asn.BitString;

import java.util.Objects;

public class DSE {

	/** TLS support flags; bit n is CryptoUtils.TLS_SUPPORT_FLAGS with getValue() == n. */
	public static class TLSSupportFlags {
		public BitString value;

		public TLSSupportFlags(BitString value) {
			this.value = value;
		}

		public BitString getValue() {
			return value;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof TLSSupportFlags && Objects.equals(value, ((TLSSupportFlags) other).value);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/** TLS client verification; bit n is CryptoUtils.TLS_VERIFY_CLIENT with getValue() == n. */
	public static class TLSVerifyClient {
		public BitString value;

		public TLSVerifyClient(BitString value) {
			this.value = value;
		}

		public BitString getValue() {
			return value;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof TLSVerifyClient && Objects.equals(value, ((TLSVerifyClient) other).value);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}
}
