// Stand-in for the maker's absent directory API library: a DSA's name plus its presentation address.
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;

public class AccessPoint {
	private final DN name;
	private final PresentationAddress address;

	public AccessPoint(DN name, PresentationAddress address) throws DSAPIException {
		if (name == null)
			throw new BadValueException("An access point needs a DSA name");
		if (address == null || address.getNetworkAddresses().isEmpty())
			throw new BadValueException("The access point for " + name + " needs a presentation address");
		this.name = name;
		this.address = address;
	}

	public DN getName() {
		return name;
	}

	public PresentationAddress getPresentationAddress() {
		return address;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AccessPoint && name.equals(((AccessPoint) o).name) && address.equals(((AccessPoint) o).address);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + address.hashCode();
	}

	@Override
	public String toString() {
		return name + " @ " + address;
	}
}
