// Stand-in for the maker's absent directory API library: one listening address of a DSA (kind, host, port); text form ldap://HOST:PORT or ldaps://HOST:PORT.
package com.briritix.dsapi.syntax;

import java.util.Locale;
import java.util.Objects;

import com.briritix.dsapi.BadSyntaxException;

public class NetworkAddress {
	/** The address kinds. */
	public enum Type {
		LDAP("ldap"), LDAPS("ldaps");

		private final String scheme;

		Type(String scheme) {
			this.scheme = scheme;
		}

		public String getScheme() {
			return scheme;
		}
	}

	private final Type type;
	private final String host;
	private final int port;

	public NetworkAddress(Type type, String host, int port) {
		this.type = Objects.requireNonNull(type);
		this.host = host == null || host.isEmpty() ? null : host;
		this.port = port < 0 ? -1 : port;
	}

	/** Parses ldap://HOST:PORT or ldaps://HOST:PORT (the port may be left out; an IPv6 host goes in brackets). */
	public NetworkAddress(String text) throws BadSyntaxException {
		if (text == null)
			throw new BadSyntaxException("No network address given");
		String t = text.trim();
		int sep = t.indexOf("://");
		if (sep < 0)
			throw new BadSyntaxException("Network address '" + text + "' lacks a scheme (ldap:// or ldaps://)");
		String scheme = t.substring(0, sep).toLowerCase(Locale.ROOT);
		Type ty = null;
		for (Type k : Type.values())
			if (k.scheme.equals(scheme))
				ty = k;
		if (ty == null)
			throw new BadSyntaxException("Unknown address scheme '" + scheme + "' in '" + text + "'");
		String rest = t.substring(sep + 3);
		if (rest.endsWith("/"))
			rest = rest.substring(0, rest.length() - 1);
		String h;
		int p = -1;
		String portText = null;
		if (rest.startsWith("[")) {
			int close = rest.indexOf(']');
			if (close < 0)
				throw new BadSyntaxException("Unclosed '[' in '" + text + "'");
			h = rest.substring(1, close);
			String after = rest.substring(close + 1);
			if (after.startsWith(":"))
				portText = after.substring(1);
			else if (!after.isEmpty())
				throw new BadSyntaxException("Unexpected text after the host in '" + text + "'");
		} else {
			int colon = rest.lastIndexOf(':');
			if (colon >= 0) {
				h = rest.substring(0, colon);
				portText = rest.substring(colon + 1);
			} else
				h = rest;
		}
		if (h.isEmpty() || h.contains("/") || h.contains(" "))
			throw new BadSyntaxException("Bad host in network address '" + text + "'");
		if (portText != null) {
			try {
				p = Integer.parseInt(portText);
			} catch (NumberFormatException e) {
				throw new BadSyntaxException("Bad port '" + portText + "' in '" + text + "'");
			}
			if (p < 1 || p > 65535)
				throw new BadSyntaxException("Port " + p + " out of range in '" + text + "'");
		}
		type = ty;
		host = h;
		port = p;
	}

	public Type getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NetworkAddress))
			return false;
		NetworkAddress a = (NetworkAddress) o;
		return type == a.type && port == a.port
			&& (host == null ? a.host == null : a.host != null && host.equalsIgnoreCase(a.host));
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, port, host == null ? null : host.toLowerCase(Locale.ROOT));
	}

	@Override
	public String toString() {
		String h = host == null ? "" : host.contains(":") ? "[" + host + "]" : host;
		return type.scheme + "://" + h + (port < 0 ? "" : ":" + port);
	}
}
