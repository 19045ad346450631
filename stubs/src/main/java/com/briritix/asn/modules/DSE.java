// Stand-in for the maker's absent ASN.1 library: the DSE module's named-bit types for a server's TLS settings.
package com.briritix.asn.modules;

import com.briritix.asn.BitString;

import java.util.Objects;

public class DSE {

	/** A named-bit value; equal to another of the same type with the same bits. */
	public abstract static class NamedBits {
		public BitString value;

		NamedBits(BitString value) {
			this.value = value;
		}

		public BitString getValue() {
			return value;
		}

		@Override
		public boolean equals(Object other) {
			return other != null && other.getClass() == getClass() && Objects.equals(value, ((NamedBits) other).value);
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

	/** TLS support flags; bit n is CryptoUtils.TLS_SUPPORT_FLAGS with getValue() == n. */
	public static class TLSSupportFlags extends NamedBits {
		public TLSSupportFlags(BitString value) {
			super(value);
		}
	}

	/** TLS client verification; bit n is CryptoUtils.TLS_VERIFY_CLIENT with getValue() == n. */
	public static class TLSVerifyClient extends NamedBits {
		public TLSVerifyClient(BitString value) {
			super(value);
		}
	}
}
