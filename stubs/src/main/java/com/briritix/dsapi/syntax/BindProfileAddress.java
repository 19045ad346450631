// Stand-in for the maker's absent directory API library: the single address used to reach a DSA; canonical text ldap://HOST:PORT (or ldaps://).
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;

public class BindProfileAddress {
	private final NetworkAddress address;

	public BindProfileAddress(String text) throws BadSyntaxException {
		this(new NetworkAddress(text));
	}

	public BindProfileAddress(NetworkAddress address) throws BadSyntaxException {
		if (address.getHost() == null || address.getPort() < 0)
			throw new BadSyntaxException("Address '" + address + "' needs a host and a port");
		this.address = address;
	}

	/** The best address to connect to: the first LDAP address with host and port, else the first such LDAPS address. */
	public static BindProfileAddress getMostBindableAddress(PresentationAddress pa) throws BadSyntaxException {
		if (pa == null)
			throw new BadSyntaxException("No presentation address");
		for (NetworkAddress.Type t : new NetworkAddress.Type[] { NetworkAddress.Type.LDAP, NetworkAddress.Type.LDAPS })
			for (NetworkAddress a : pa.getNetworkAddresses())
				if (a.getType() == t && a.getHost() != null && a.getPort() > 0)
					return new BindProfileAddress(a);
		throw new BadSyntaxException("Presentation address '" + pa + "' has no bindable address");
	}

	public String getHost() {
		return address.getHost();
	}

	public int getPort() {
		return address.getPort();
	}

	public boolean isSecure() {
		return address.getType() == NetworkAddress.Type.LDAPS;
	}

	/** Short text for people: host:port. */
	public String getFriendlyString() {
		return address.getHost() + ":" + address.getPort();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BindProfileAddress && address.equals(((BindProfileAddress) o).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address.toString();
	}
}
