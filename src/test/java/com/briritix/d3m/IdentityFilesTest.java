/*
 * Makes RSA and EC PKCS#12 identities, DER and PEM certificates and PKCS#10 requests with the JDK
 * and Bouncy Castle, then checks how D3MUtil and two identity dialogs treat them. A server started
 * once for the class gives the session for the installed-identity test. The other tests write
 * under a shared temporary folder, work, each in its own subfolder. p12 and exportCert produce the
 * files, write adds plain-text passphrase and junk files, and expect checks both an exception's
 * type and part of its message.
 */
package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.swt.IPasswordProvider;
import com.briritix.util.Briritix;
import com.briritix.x509gui.dialogs.ShowCertWithKeyObjectDialog;
import com.briritix.x509gui.dialogs.ShowX509IdentitiesDialog;

/** The console's identity and certificate file rules, on identities and certificates the test makes itself. */
public class IdentityFilesTest {
	private static TestEnv.Server server;
	/**
	 * Created once in setUp and shared by all tests.
	 */
	private static File work;

	@BeforeClass
	public static void setUp() throws Exception {
		server = TestEnv.newServer("ids").start();
		work = Files.createTempDirectory("ids").toFile();
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	/** A PKCS#12 identity (alias "id") with a self-signed certificate, made here with the JDK and Bouncy Castle. */
	static File p12(File dir, String name, String keyAlg, String cn, String pass) throws Exception {
		// Creates missing folders, so callers may name a folder that does not exist yet.
		dir.mkdirs();
		File f = new File(dir, name);
		KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlg);
		// EC keys are 256-bit and every other algorithm 2048-bit; the same test picks the
		// signature algorithm below.
		g.initialize(keyAlg.equals("EC") ? 256 : 2048);
		KeyPair kp = g.generateKeyPair();
		X500Principal subject = new X500Principal("CN=" + cn + ",O=Test");
		long now = System.currentTimeMillis();
		// Self-signed, with subject as issuer and the current time in milliseconds as serial,
		// valid from one minute ago for 30 days; the L keeps 30 * 86400000 = 2,592,000,000 from
		// overflowing int.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 30L * 86400000), subject, kp.getPublic())
				.build(new JcaContentSignerBuilder(keyAlg.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty key store, which must happen before an entry can
		// be set.
		ks.load(null, null);
		// Key and store share one passphrase, and the alias "id" is what exportCert reads back.
		ks.setKeyEntry("id", kp.getPrivate(), pass.toCharArray(), new Certificate[] { cert });
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, pass.toCharArray());
		}
		return f;
	}

	/** The identity's certificate, as DER or as PEM. */
	static void exportCert(File p12, String pass, File to, boolean pem) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, pass.toCharArray());
		}
		Certificate c = ks.getCertificate("id");
		if (!pem) {
			// DER is the certificate's raw encoding, which is later compared byte for byte with
			// the installed copy.
			Files.write(to.toPath(), c.getEncoded());
		} else {
			try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(to))) {
				w.writeObject(c);
			}
		}
	}

	static void write(File f, String text) throws IOException {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	@Test
	public void passphraseFilesAndPkcs12Reading() throws Exception {
		File dir = new File(work, "read");
		File id = p12(dir, "rsa.p12", "RSA", "Read Test", "right-pass");
		File pphr = new File(dir, "rsa.p12.pphr");
		// Two lines are written, but readPPHRFromFile returns only the first.
		D3MUtil.writePPHRFile(pphr.getPath(), "right-pass" + System.lineSeparator() + "ignored");
		assertEquals("only the first line is the passphrase", "right-pass", D3MUtil.readPPHRFromFile(pphr.getPath()));
		try {
			// A folder path cannot be written as a file, so an IOException naming that path is
			// expected.
			D3MUtil.writePPHRFile(dir.getPath(), "x");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Unable to write passphrase to " + dir.getPath()));
		}

		// The provider looks up the .pphr file beside the given identity file, for example
		// rsa.p12.pphr for rsa.p12, and gives an empty string when there is none or when the
		// argument is not a File.
		IPasswordProvider provider = D3MUtil.getPasswordproviderFromPphrFile();
		assertEquals("right-pass", provider.getPassword(id));
		assertEquals("", provider.getPassword(new File(dir, "none.p12")));
		assertEquals("", provider.getPassword("not a file"));

		PKCS12Reader r = D3MUtil.readPKCS12(id.getPath(), pphr.getPath());
		assertEquals("CN=Read Test,O=Test", r.getFirstCertificate().getSubjectDN());
		// With no paths at all, readPKCS12 returns null instead of throwing.
		assertNull(D3MUtil.readPKCS12(null, null));
		expect(FileNotFoundException.class, "but no pphr file is specified", () -> D3MUtil.readPKCS12(id.getPath(), null));
		expect(FileNotFoundException.class, "does not exist", () -> D3MUtil.readPKCS12(dir + "/gone.p12", pphr.getPath()));
		File wrong = new File(dir, "wrong.pphr");
		write(wrong, "wrong-pass");
		// The file exists and is readable, but its passphrase does not decrypt the identity.
		expect(CryptoException.class, "passphrase in file " + wrong.getPath() + " is incorrect",
				() -> D3MUtil.readPKCS12(id.getPath(), wrong.getPath()));
		File junk = new File(dir, "junk.p12");
		write(junk, "not PKCS#12");
		expect(CryptoException.class, "is not a valid PKCS#12 file", () -> D3MUtil.readPKCS12(junk.getPath(), pphr.getPath()));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * fail throws an AssertionError, which is an Error and not an Exception, so the catch does not
	 * swallow it; the assertion message is the caught exception's toString.
	 */
	static void expect(Class<? extends Exception> type, String text, Call c) {
		try {
			c.run();
			fail("no " + type.getSimpleName());
		} catch (Exception e) {
			assertTrue(e.toString(), type.isInstance(e) && e.getMessage().contains(text));
		}
	}

	@Test
	public void installedIdentitiesOfTheServerFolder() throws Exception {
		BriritixDirectorySession ds = D3MNonTaskUtil.connectDSA(server.profile(), false);
		try {
			File ssl = new File(ds.getBriritixDsaDir(), "ssl");
			// Canonical paths are compared so that links or relative parts in either path do not
			// matter.
			assertEquals(new File(server.dir, "ssl").getCanonicalPath(), ssl.getCanonicalPath());
			assertEquals("no ssl folder: none", 0, D3MUtil.determineInstalledIdentities(true, ds).size());
			p12(ssl, "rsa.p12", "RSA", "TLS RSA", "pass-one");
			write(new File(ssl, "rsa.p12.pphr"), "pass-one");
			p12(ssl, "ecdsa.p12", "EC", "TLS EC", "pass-two");
			// The EC identity's passphrase file is wrong, so only the RSA key type is reported.
			write(new File(ssl, "ecdsa.p12.pphr"), "not-pass-two");
			// The result is copied into an ArrayList so that list equality applies.
			assertEquals("a wrong passphrase is not installed", Arrays.asList(BRIRITIX_SUPPORTED_KEY_TYPES.RSA),
					new ArrayList<Object>(D3MUtil.determineInstalledIdentities(true, ds)));

			ConfigEntry ce = ds.getConfigManager().getConfigEntry();
			// With false the strong-authentication identity is checked, and null means none is
			// usable, not an empty set.
			assertNull("no strong-auth identity configured", D3MUtil.determineInstalledIdentities(false, ds));
			p12(new File(server.dir, "x509"), "d3m_x509identity.p12", "EC", "Strong Auth", "pass-three");
			write(new File(server.dir, "x509/d3m_x509identity.p12.pphr"), "pass-three");
			// Paths are given relative to the server folder, matching the files just written under
			// server.dir/x509.
			ce.setDsaStrongAuthP12file("x509/d3m_x509identity.p12");
			// A configured p12 without a configured passphrase file still counts as not installed.
			assertNull("a p12 without a passphrase file", D3MUtil.determineInstalledIdentities(false, ds));
			ce.setDsaStrongAuthPPHRfile("x509/d3m_x509identity.p12.pphr");
			assertEquals(Arrays.asList(BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA),
					new ArrayList<Object>(D3MUtil.determineInstalledIdentities(false, ds)));
		} finally {
			ds.unbind();
		}
	}

	@Test
	public void certificatesAreInstalledOnceUnderDsaCerts() throws Exception {
		File base = new File(work, "dsa");
		File src = new File(work, "certs");
		File ca1 = p12(src, "ca1.p12", "RSA", "Test CA", "ca-pass");
		// Both CAs share the subject Test CA, which makes the installed names collide.
		File ca2 = p12(src, "ca2.p12", "EC", "Test CA", "ca-pass");
		exportCert(ca1, "ca-pass", new File(src, "ca1.der"), false);
		exportCert(ca2, "ca-pass", new File(src, "ca2.pem"), true);
		write(new File(src, "junk.crt"), "no certificate");
		// junk.crt is not a certificate and is expected to be left out of the result.
		List<String> given = Arrays.asList(src + "/ca1.der", src + "/junk.crt", src + "/ca2.pem");

		// base does not exist yet, so the dsaCerts folder under it cannot be created.
		expect(IOException.class, "Could not create the directory for installing certificates",
				() -> D3MUtil.installCertificatesInDsaSpecificDir(base, given));
		base.mkdirs();
		List<String> installed = D3MUtil.installCertificatesInDsaSpecificDir(base, given);
		String sep = File.separator;
		// The returned paths are relative to base; the space in Test CA becomes an underscore, and
		// the second certificate with the same name gets the suffix -1.
		assertEquals(Arrays.asList("dsaCerts" + sep + "Test_CA.crt", "dsaCerts" + sep + "Test_CA-1.crt"), installed);
		File certs = new File(base, D3MUtil.dsaCertsDirName);
		assertArrayEquals("written as DER", Files.readAllBytes(new File(src, "ca1.der").toPath()),
				Files.readAllBytes(new File(certs, "Test_CA.crt").toPath()));
		// The PEM input is compared as a certificate, not as bytes, since only the DER copy is
		// checked for identical bytes.
		assertEquals(new SSLCertificate(src + "/ca2.pem"), new SSLCertificate(certs + "/Test_CA-1.crt"));

		List<String> again = new ArrayList<String>(installed);
		again.add(new File(certs, "Test_CA.crt").getPath());
		// Paths already under dsaCerts, relative or absolute, come back as the relative installed
		// path instead of being copied again, so the absolute Test_CA.crt maps to
		// installed.get(0).
		assertEquals("kept where they are", Arrays.asList(installed.get(0), installed.get(1), installed.get(0)),
				D3MUtil.installCertificatesInDsaSpecificDir(base, again));
		assertEquals("nothing written twice", 2, certs.list().length);
	}

	@Test
	public void pendingRequestsAndTemporaryIdentities() throws Exception {
		File dsaDir = new File(work, "pending");
		File x509 = new File(dsaDir, "x509");
		x509.mkdirs();
		// A folder with no x509 requests gives an empty list.
		assertEquals(0, D3MUtil.getPendingIDsForDsa(work.getPath(), true).size());
		for (String name : new String[] { "rsa", "d3m_x509identity" }) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			// Each name gets a PEM private key and a PEM PKCS#10 request signed with that key.
			try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(new File(x509, name + ".pem")))) {
				w.writeObject(kp.getPrivate());
			}
			try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(new File(x509, name + ".p10")))) {
				w.writeObject(new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + name), kp.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
			}
		}
		write(new File(x509, "broken.p10"), "no request");
		// true selects TLS requests, which takes rsa and excludes d3m_x509identity; false returns
		// only d3m_x509identity.
		List<PendingIdentity> tls = D3MUtil.getPendingIDsForDsa(dsaDir.getPath(), true);
		assertEquals(1, tls.size());
		assertEquals("rsa", tls.get(0).getName());
		List<PendingIdentity> strong = D3MUtil.getPendingIDsForDsa(dsaDir.getPath(), false);
		assertEquals("an unreadable request is left out", 1, strong.size());
		assertEquals("d3m_x509identity", strong.get(0).getName());

		File tmp = new File(Briritix.getTmpDir());
		tmp.mkdirs();
		// After cleanup only the .p12 and .p12.pphr files are expected to be gone, while .pem and
		// .p12.txt stay.
		for (String n : new String[] { "a.p12", "a.p12.pphr", "keep.pem", "keep.p12.txt" }) {
			write(new File(tmp, n), n);
		}
		D3MUtil.cleanupIdentitiesFromBriritixTmpDirectory();
		String[] left = tmp.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "keep.p12.txt", "keep.pem" }, left);
	}

	@Test
	public void identityDialogsShowAMadeIdentity() throws Exception {
		File dir = new File(work, "x509");
		File id = p12(dir, "server.p12", "RSA", "Dialog Test", "dialog-pass");
		write(new File(dir, "server.p12.pphr"), "dialog-pass");
		// The test's own shell, disposed in finally because this class has no per-test shell.
		Shell shell = new Shell(TestEnv.display());
		shell.setLayout(new FillLayout());
		try {
			ShowX509IdentitiesDialog pick = new ShowX509IdentitiesDialog(shell, dir.getAbsolutePath(),
					D3MUtil.getPasswordproviderFromPphrFile(), false, true, false, false);
			final String[] status = new String[1];
			// Registered before open, because open blocks until the dialog closes.
			TestEnv.whenShellOpens("Select a PKCS#12 Identity", s -> {
				org.eclipse.swt.widgets.List files = all(s, org.eclipse.swt.widgets.List.class).get(0);
				// The list shows the absolute path of the identity in dir, and its .pphr file
				// beside it lets the provider decrypt it.
				assertEquals(id.getAbsolutePath(), files.getItem(0));
				files.setSelection(0);
				// setSelection sends no event, so Selection is fired for the dialog to show the
				// subject and key type in a label.
				files.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				for (Label l : all(s, Label.class)) {
					if (l.getText().contains("Dialog Test")) {
						status[0] = l.getText();
					}
				}
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			assertEquals(Window.OK, pick.open());
			// The status reads the subject first and ends with the key type in brackets, for
			// example CN=Dialog Test,O=Test ... (RSA).
			assertTrue(status[0], status[0].startsWith("CN=Dialog Test,O=Test") && status[0].endsWith("(RSA)"));
			PKCS12Reader chosen = (PKCS12Reader) pick.getSelectedItem();
			// The passphrase comes from server.p12.pphr through the provider passed in.
			assertEquals("dialog-pass", pick.getDecryptPassphrase());
			assertEquals("RSA", chosen.getFirstSslKey().getAlgorithm());

			final String[] shown = new String[1];
			TestEnv.whenShellOpens("Identity", s -> {
				// The Identity dialog's first list entry is the certificate subject.
				shown[0] = all(s, org.eclipse.swt.widgets.List.class).get(0).getItem(0);
				TestEnv.press(TestEnv.button(s, "Close"));
			});
			new ShowCertWithKeyObjectDialog(shell, chosen).open();
			assertEquals("CN=Dialog Test,O=Test", shown[0]);
		} finally {
			shell.dispose();
		}
	}
}
