/*
 * Drives the Peer DSAs tab of server a's window, with servers b and c as its peers, all three
 * started once for the class. Peer entries are seeded straight over LDAP with addPeer and read
 * back with attr. removePeers deletes every agreement and peer entry on all three servers after
 * each test, so each test starts with none. The X.509 test builds its own certificate authorities
 * with Bouncy Castle and gives each server an identity before verifying trust through the UI.
 */
package com.briritix.d3m;

import static com.briritix.d3m.DatabaseJobsTest.*;
import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.prefs.Preferences;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.editors.D3MEditor;
import com.briritix.d3m.images.D3MImages;
import com.briritix.d3m.widgets.VerifyPeerComposite;
import com.unboundid.ldap.sdk.*;

/** The peer jobs (J31, J50-J52) on server a's window; b and c are its peers, all three managed. */
public class PeerJobsTest {
	/**
	 * Shared by all tests; their peer and agreement entries are removed after each test.
	 */
	private static TestEnv.Server a, b, c;

	@BeforeClass
	public static void startServers() throws Exception {
		a = TestEnv.newServer("pa").start();
		b = TestEnv.newServer("pb").start();
		c = TestEnv.newServer("pc").start();
	}

	@AfterClass
	public static void stopServers() {
		for (TestEnv.Server s : new TestEnv.Server[] { a, b, c }) {
			if (s != null) {
				s.stop();
			}
		}
	}

	@After
	public void removePeers() throws Exception {
		// Deletes the direct children of both containers on every server; "1.1" asks for no
		// attributes, only the DNs that are needed.
		for (TestEnv.Server s : new TestEnv.Server[] { a, b, c }) {
			try (LDAPConnection l = DatabaseJobsTest.ldap(s)) {
				for (String base : new String[] { "cn=agreements,cn=configuration", "cn=peers,cn=configuration" }) {
					for (SearchResultEntry e : l.search(base, SearchScope.ONE, "(objectClass=*)", "1.1").getSearchEntries()) {
						l.delete(e.getDN());
					}
				}
			}
		}
	}

	static String peerDn(TestEnv.Server peer) {
		// Built from RDNs so the peer's DN is escaped as one cn value, giving cn=<escaped
		// dsaDn>,cn=peers,cn=configuration.
		return new DN(new RDN("cn", peer.dsaDn), new DN(new RDN("cn", "peers"), new RDN("cn", "configuration"))).toString();
	}

	/** Adds on s a peer entry for peer (DSP none, DISP name only), as another session would. */
	static void addPeer(TestEnv.Server s, TestEnv.Server peer) throws Exception {
		try (LDAPConnection l = DatabaseJobsTest.ldap(s)) {
			// The seeded dispAuth value "Name;Name;;" is what the edit test waits to see replaced
			// on b.
			l.add(new Entry(peerDn(peer), new Attribute("objectClass", "top", "briritixPeer"), new Attribute("cn", peer.dsaDn),
					new Attribute("peerDSA", peer.dsaDn), new Attribute("presentationAddress", peer.address()),
					new Attribute("dspAuth", "None;None;;"), new Attribute("dispAuth", "Name;Name;;")));
		}
	}

	/**
	 * Null when the peer entry does not exist.
	 */
	static String attr(TestEnv.Server s, TestEnv.Server peer, String name) {
		Entry e = entry(s, peerDn(peer));
		return e == null ? null : e.getAttributeValue(name);
	}

	/** Chooses the radio button of a mode group as a click does (its siblings go off). */
	static void mode(Composite c, String text) {
		// Pressing from code does not clear the other radio buttons as a click would, so every
		// Button under the same parent is cleared first.
		Button target = TestEnv.button(c, text);
		for (Button o : all(target.getParent(), Button.class)) {
			o.setSelection(false);
		}
		TestEnv.press(target);
	}

	/**
	 * Returns the first Group whose title matches exactly.
	 */
	static Group group(Composite c, String title) {
		for (Group g : all(c, Group.class)) {
			if (g.getText().equals(title)) {
				return g;
			}
		}
		throw new AssertionError("no group " + title);
	}

	// ---- J31

	@Test
	public void createPeer() throws Exception {
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Peer DSAs");
			assertTrue(rows(ed).isEmpty());
			String[] first = new String[1];
			TestEnv.whenShellOpens("New Peer Directory Server", s -> {
				// The dialog's untouched state: OK's enabled flag, then its labels.
				first[0] = TestEnv.button(s, "OK").isEnabled() + " " + labels(s);
				// Only b's DN is chosen and no address is typed, yet b's address is expected on
				// the server below.
				choose(all(s, Combo.class).get(0), b.dsaDn);
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			DatabaseJobsTest.create(w, "Peer Configuration");
			TestEnv.waitUntil(() -> rows(ed).contains(b.dsaDn), 10000);
			assertTrue(first[0], first[0].startsWith("false ") && first[0].contains("Give the peer's DN and at least one network address"));
			assertEquals(b.address(), attr(a, b, "presentationAddress"));
		}, a, b);
	}

	// ---- J50

	@Test
	public void editPeerAndSyncThePeer() throws Exception {
		// Seeded both ways so that b has an entry for a that the sync option can update.
		addPeer(a, b);
		addPeer(b, a);
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Peer DSAs");
			selectRow(ed, b.dsaDn);
			// Server Address: one more network address
			Composite address = (Composite) DatabaseJobsTest.tabItem(ed, "Server Address").getControl();
			// Registered before Add... is pressed, since that opens the modal address dialog.
			TestEnv.whenShellOpens("Add Network Address", s -> {
				choose(all(s, Combo.class).get(0), "ldaps");
				((Text) after(s, "Host:")).setText("127.0.0.1");
				((Text) after(s, "Port:")).setText("1636");
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			TestEnv.press(TestEnv.button(address, "Add..."));
			// DISP in basic mode: name and password both ways
			Composite disp = (Composite) DatabaseJobsTest.tabItem(ed, "DISP").getControl();
			mode(disp, "Name and password");
			((Text) after(disp, "Password")).setText("pw1");
			// DSP in advanced mode: send name and password, expect name only or name and password
			Composite dsp = (Composite) DatabaseJobsTest.tabItem(ed, "DSP").getControl();
			TestEnv.press(TestEnv.button(dsp, "Advanced mode"));
			mode(group(dsp, "Authentication parameters to send"), "Name and password");
			((Text) after(dsp, "Password to send")).setText("s1");
			Group expect = group(dsp, "Authentication parameters to expect");
			// Each press toggles one option of the expect group, so all three become selected.
			for (String m : new String[] { "No authentication", "Name only", "Name and password" }) {
				TestEnv.press(TestEnv.button(expect, m));
			}
			((Text) after(dsp, "Password expected")).setText("e1");
			assertSame("expecting weak modes warns", D3MImages.warnIcon, DatabaseJobsTest.tabItem(ed, "DSP").getImage());
			assertTrue(TestEnv.button(ed, "Keep the authentication data of the peer in sync").getSelection());
			assertFalse("Basic mode cannot show these", TestEnv.button(dsp, "Basic mode").isEnabled());
			DatabaseJobsTest.apply(ed);
			// The new address is appended after b's own address, separated by a space.
			assertEquals(b.address() + " ldaps://127.0.0.1:1636", attr(a, b, "presentationAddress"));
			// The passwords are not stored as typed; the exact stored strings are asserted.
			assertEquals("Simple;Simple;x707731;x707731", attr(a, b, "dispAuth"));
			assertEquals("Simple;Name,Simple;x7331;x6531", attr(a, b, "dspAuth"));
			// b's entry for a gets the reverse: b sends what a expects and expects what a sends
			TestEnv.waitUntil(() -> !"Name;Name;;".equals(attr(b, a, "dispAuth")), 10000);
			assertEquals("Simple;Simple;x707731;x707731", attr(b, a, "dispAuth"));
			// Compared with a's dspAuth, the send and expect parts are swapped.
			assertEquals("Name;Simple;x6531;x7331", attr(b, a, "dspAuth"));
		}, a, b);
	}

	// ---- J51

	private static KeyPair keys() throws Exception {
		// A fresh 256-bit EC key pair on each call.
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		return g.generateKeyPair();
	}

	/**
	 * Uses the current time in milliseconds as the serial, with validity from one minute ago to
	 * one day ahead; the basicConstraints extension is marked critical and sets whether the
	 * certificate is a CA. Passing the subject's own name and private key as issuer and signer
	 * gives a self-signed certificate.
	 */
	private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey signer, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
	}

	/** Gives s a strong-authentication identity issued by the CA (caCert, caKeys) and makes it trust trusted. */
	private static void identity(TestEnv.Server s, X509Certificate caCert, KeyPair caKeys, X509Certificate trusted) throws Exception {
		KeyPair k = keys();
		// Each server gets a new key pair and a certificate signed by the given CA.
		X509Certificate mine = cert("CN=" + s.name + " dsa", k, caCert.getSubjectX500Principal().getName(), caKeys.getPrivate(), false);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain holds the server's certificate first, then the CA's.
		ks.setKeyEntry("id", k.getPrivate(), "p12pass".toCharArray(), new Certificate[] { mine, caCert });
		try (FileOutputStream out = new FileOutputStream(new File(s.dir, "id.p12"))) {
			ks.store(out, "p12pass".toCharArray());
		}
		// The passphrase file holds the same password that protects the PKCS12 file.
		Files.write(new File(s.dir, "id.pphr").toPath(), "p12pass".getBytes());
		// The trust anchor is written as the DER bytes of the trusted certificate.
		Files.write(new File(s.dir, "ta.crt").toPath(), trusted.getEncoded());
		try (LDAPConnection l = DatabaseJobsTest.ldap(s)) {
			// All three file settings are replaced in one modify so the server sees them together.
			l.modify("cn=configuration", new Modification(ModificationType.REPLACE, "dsaStrongAuthP12file", "id.p12"),
					new Modification(ModificationType.REPLACE, "dsaStrongAuthPPHRfile", "id.pphr"),
					new Modification(ModificationType.REPLACE, "dsaStrongAuthTrustAnchor", "ta.crt"));
		}
		// Waits until the server publishes its certificate, which shows that the identity was
		// loaded.
		TestEnv.waitUntil(() -> entry(s, "cn=server information,cn=configuration").hasAttribute("strongAuthServerCertificate;binary"), 10000);
	}

	@Test
	public void verifyX509TrustWithPeers() throws Exception {
		KeyPair k1 = keys(), k2 = keys();
		X509Certificate ca1 = cert("CN=Test CA 1", k1, "CN=Test CA 1", k1.getPrivate(), true);
		X509Certificate ca2 = cert("CN=Test CA 2", k2, "CN=Test CA 2", k2.getPrivate(), true);
		// a and b are issued by CA 1 and trust it, so verification between them succeeds both
		// ways.
		identity(a, ca1, k1, ca1);
		identity(b, ca1, k1, ca1);
		identity(c, ca2, k2, ca1); // c trusts a's CA, but a does not trust c's
		addPeer(a, b);
		addPeer(a, c);
		// Verification results are kept in these preferences, keyed by server pair; the finally
		// block removes them so later runs start without old results.
		Preferences prefs = Preferences.userNodeForPackage(VerifyPeerComposite.class);
		try {
			inWindow(w -> {
				D3MEditor<?> ed = tab(w, "Peer DSAs");
				for (TestEnv.Server peer : new TestEnv.Server[] { b, c }) {
					selectRow(ed, peer.dsaDn);
					Composite tab = (Composite) DatabaseJobsTest.tabItem(ed, "X.509 Verification").getControl();
					java.util.List<Text> certs = all(tab, Text.class);
					// The first Text shows this server's certificate subject and the second shows
					// the peer's.
					assertEquals("CN=pa dsa", certs.get(0).getText());
					assertEquals("CN=" + peer.name + " dsa", certs.get(1).getText());
					String[] shown = new String[1];
					TestEnv.whenShellOpens("Certificate", s -> {
						shown[0] = all(s, Text.class).get(0).getText();
						s.close();
					});
					// The second Button opens the certificate viewer for the peer.
					TestEnv.press(all(tab, Button.class).get(1));
					assertTrue(shown[0], shown[0].contains("CN=" + peer.name + " dsa"));
					String[] result = new String[1];
					TestEnv.whenShellOpens("Verification ", s -> {
						result[0] = s.getText() + "\n" + labels(s);
						s.close();
					});
					TestEnv.press(TestEnv.button(tab, "Verify Now..."));
					TestEnv.waitUntil(() -> result[0] != null, 10000);
					// b is expected to succeed; c fails only in a's direction, since c trusts CA 1
					// but a does not trust CA 2.
					if (peer == b) {
						assertTrue(result[0], result[0].startsWith("Verification Succeeded"));
						assertTrue(labels(tab), labels(tab).contains("Successful at "));
					} else {
						assertTrue(result[0], result[0].startsWith("Verification Failed")
								&& result[0].contains("This directory server does not trust the peer directory server's certificate")
								&& result[0].contains("The peer directory server trusts this directory server's certificate"));
						assertTrue(labels(tab), labels(tab).contains("Failed at "));
					}
				}
				// the results are kept for the next opening
				com.briritix.dsapi.DN self = w.getDSAContext().getDS().getDirectoryServerDN();
				// Dropping all contexts makes the next window load on a new session, so the
				// results shown come from the stored preferences.
				DSAContextManager.removeAllContexts();
				D3MAppWindow w2 = DatabaseJobsTest.connect(D3MUtil.getProfile(self));
				D3MEditor<?> ed2 = tab(w2, "Peer DSAs");
				selectRow(ed2, b.dsaDn);
				assertTrue(labels(ed2).contains("Successful at "));
				selectRow(ed2, c.dsaDn);
				assertTrue(labels(ed2).contains("Failed at "));
			}, a, b, c);
		} finally {
			for (TestEnv.Server peer : new TestEnv.Server[] { b, c }) {
				// Keys follow the form "<a's DN>_<peer's DN>_status" and "…_time", one pair per
				// peer.
				prefs.remove(a.dsaDn + "_" + peer.dsaDn + "_status");
				prefs.remove(a.dsaDn + "_" + peer.dsaDn + "_time");
			}
		}
	}

	// ---- J52

	@Test
	public void deletePeer() throws Exception {
		addPeer(a, b);
		addPeer(a, c);
		try (LDAPConnection l = DatabaseJobsTest.ldap(a)) {
			// Gives a a supplier agreement with c as its peer; building the RDN escapes c's DN as
			// one value.
			l.add(new Entry(new DN(new RDN("cn", "supplier 7 " + c.dsaDn), new DN("cn=agreements,cn=configuration")).toString(), new Attribute("objectClass", "top",
					"briritixSupplierAgreement"), new Attribute("peerDSA", c.dsaDn), new Attribute("shadowPrefix", a.context),
					new Attribute("agreementID", "7"), new Attribute("agreementVersion", "1")));
		}
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Peer DSAs");
			// a peer with an agreement (c) is not offered for removal
			selectRow(ed, c.dsaDn);
			// With the agreement in place, Remove stays disabled for c.
			assertFalse(DatabaseJobsTest.tool(w, "Remove").getEnabled());
			selectRow(ed, b.dsaDn);
			// Returns the confirmation text, which names the peer's DN.
			String msg = DatabaseJobsTest.remove(w);
			assertTrue(msg, msg.contains("Peer directory server " + b.dsaDn));
			TestEnv.waitUntil(() -> !rows(ed).contains(b.dsaDn), 10000);
			// The peer entry is gone from a's configuration on the server, not only from the list.
			assertNull(entry(a, peerDn(b)));
			assertFalse(rows(ed).contains(b.dsaDn));
		}, a, b, c);
	}
}
