// Stand-in for the maker's absent directory configuration library: the authentication a DSA sends to a peer and what it expects back (a value).
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PeerAuthData {
	private final PeerAuthMode send;
	private final List<PeerAuthMode> expect;
	private final String passwordISend;
	private final String passwordIExpect;

	public PeerAuthData(PeerAuthMode authModeISend, List<PeerAuthMode> authModesIExpect, String passwordISend, String passwordIExpect) {
		this.send = authModeISend;
		this.expect = authModesIExpect == null ? new ArrayList<>() : new ArrayList<>(authModesIExpect);
		this.passwordISend = passwordISend;
		this.passwordIExpect = passwordIExpect;
	}

	public PeerAuthData(PeerAuthMode mode, String password) {
		this(mode, mode == null ? null : List.of(mode), password, password);
	}

	public PeerAuthMode getAuthModeISend() {
		return send;
	}

	public List<PeerAuthMode> getAuthModesIExpect() {
		return new ArrayList<>(expect);
	}

	public String getPasswordISend() {
		return passwordISend;
	}

	public String getPasswordIExpect() {
		return passwordIExpect;
	}

	/** The same arrangement seen from the peer: it sends what we expect and expects what we send. */
	public PeerAuthData getReverse() {
		PeerAuthMode peerSends = expect.isEmpty() ? send : expect.get(0);
		List<PeerAuthMode> peerExpects = new ArrayList<>();
		if (send != null)
			peerExpects.add(send);
		return new PeerAuthData(peerSends, peerExpects, passwordIExpect, passwordISend);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PeerAuthData))
			return false;
		PeerAuthData d = (PeerAuthData) o;
		return send == d.send && expect.equals(d.expect) && Objects.equals(passwordISend, d.passwordISend)
				&& Objects.equals(passwordIExpect, d.passwordIExpect);
	}

	@Override
	public int hashCode() {
		return Objects.hash(send, expect, passwordISend, passwordIExpect);
	}

	/** Text form kept in a peer entry: SENDMODE;EXPECTMODE,EXPECTMODE;passwordISend;passwordIExpect (passwords hex-encoded). */
	String encode() {
		StringBuilder sb = new StringBuilder(send == null ? "" : send.name()).append(';');
		for (int i = 0; i < expect.size(); i++)
			sb.append(i == 0 ? "" : ",").append(expect.get(i).name());
		return sb.append(';').append(hex(passwordISend)).append(';').append(hex(passwordIExpect)).toString();
	}

	static PeerAuthData decode(String s) {
		if (s == null)
			return null;
		String[] p = s.split(";", -1);
		if (p.length < 4)
			return null;
		List<PeerAuthMode> ex = new ArrayList<>();
		for (String m : p[1].split(","))
			if (!m.isEmpty())
				ex.add(PeerAuthMode.valueOf(m));
		return new PeerAuthData(p[0].isEmpty() ? null : PeerAuthMode.valueOf(p[0]), ex, unhex(p[2]), unhex(p[3]));
	}

	private static String hex(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder("x");
		for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static String unhex(String s) {
		if (s.isEmpty())
			return null;
		byte[] b = new byte[(s.length() - 1) / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(1 + 2 * i, 3 + 2 * i), 16);
		return new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}
}
