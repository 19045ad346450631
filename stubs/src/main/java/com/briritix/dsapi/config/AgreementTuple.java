// Stand-in for the maker's absent directory configuration library: the identity of one shadowing arrangement (area, supplier, consumer), a value ordered by those three.
package com.briritix.dsapi.config;

import java.util.Objects;

import com.briritix.dsapi.DN;

public class AgreementTuple implements Comparable<AgreementTuple> {
	private final DN areaName;
	private final DN supplierDN;
	private final DN consumerDN;

	public AgreementTuple(DN areaName, DN supplierDN, DN consumerDN) {
		this.areaName = areaName;
		this.supplierDN = supplierDN;
		this.consumerDN = consumerDN;
	}

	public DN getAreaName() {
		return areaName;
	}

	public DN getSupplierDN() {
		return supplierDN;
	}

	public DN getConsumerDN() {
		return consumerDN;
	}

	private static int cmp(DN a, DN b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return a.compareTo(b);
	}

	@Override
	public int compareTo(AgreementTuple o) {
		int c = cmp(areaName, o.areaName);
		if (c == 0)
			c = cmp(supplierDN, o.supplierDN);
		if (c == 0)
			c = cmp(consumerDN, o.consumerDN);
		return c;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AgreementTuple && compareTo((AgreementTuple) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(areaName, supplierDN, consumerDN);
	}

	@Override
	public String toString() {
		return "area \"" + areaName + "\" from \"" + supplierDN + "\" to \"" + consumerDN + "\"";
	}
}
