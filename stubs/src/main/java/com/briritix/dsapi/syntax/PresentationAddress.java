// Stand-in for the maker's absent directory API library: the set of network addresses at which a DSA listens; text form = the addresses joined by one space.
package com.briritix.dsapi.syntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.briritix.dsapi.BadSyntaxException;

public class PresentationAddress {
	private final List<NetworkAddress> addresses;

	public PresentationAddress(String text) throws BadSyntaxException {
		if (text == null || text.trim().isEmpty())
			throw new BadSyntaxException("Empty presentation address");
		List<NetworkAddress> l = new ArrayList<>();
		for (String part : text.trim().split("\\s+"))
			l.add(new NetworkAddress(part));
		addresses = Collections.unmodifiableList(l);
	}

	public PresentationAddress(List<NetworkAddress> list) {
		addresses = Collections.unmodifiableList(new ArrayList<>(list));
	}

	public List<NetworkAddress> getNetworkAddresses() {
		return addresses;
	}

	/** The host names, separated by commas; null when none is known. */
	public String getHostnames() {
		Set<String> hosts = new LinkedHashSet<>();
		for (NetworkAddress a : addresses)
			if (a.getHost() != null)
				hosts.add(a.getHost());
		return hosts.isEmpty() ? null : String.join(", ", hosts);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PresentationAddress && addresses.equals(((PresentationAddress) o).addresses);
	}

	@Override
	public int hashCode() {
		return addresses.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (NetworkAddress a : addresses) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(a);
		}
		return sb.toString();
	}
}
