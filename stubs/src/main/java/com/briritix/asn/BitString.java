// Stand-in for the maker's absent ASN.1 library: a BIT STRING with named bits, growable, equal when the same bits are set.
package com.briritix.asn;

import java.util.BitSet;

public class BitString {
	private final BitSet bits = new BitSet();

	public BitString() {
	}

	public void setBit(int index, boolean value) {
		bits.set(index, value);
	}

	public void setBit(int index) {
		bits.set(index);
	}

	/** False for any bit past the current length. */
	public boolean getBit(int index) {
		return index >= 0 && bits.get(index);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BitString && bits.equals(((BitString) other).bits);
	}

	@Override
	public int hashCode() {
		return bits.hashCode();
	}

	/** The bits in ASN.1 value notation, e.g. '101'B. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < bits.length(); i++) {
			sb.append(bits.get(i) ? '1' : '0');
		}
		return sb.append("'B").toString();
	}
}
