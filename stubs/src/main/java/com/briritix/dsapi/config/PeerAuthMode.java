// Stand-in for the maker's absent directory configuration library: how one DSA authenticates to a peer DSA.
package com.briritix.dsapi.config;

public enum PeerAuthMode {
	None("No authentication"),
	Name("Name only"),
	Simple("Name and password"),
	Strong("X.509 strong authentication");

	private final String text;

	PeerAuthMode(String text) {
		this.text = text;
	}

	public String userFriendlyStr() {
		return text;
	}
}
