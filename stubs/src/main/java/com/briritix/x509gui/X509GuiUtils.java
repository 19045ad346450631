// Stand-in for the maker's absent X.509 dialog library: replaces the certificate of a PKCS#12 identity with a newer one the user picks (SWT FileDialog, JDK CertificateFactory and KeyStore).
package com.briritix.x509gui;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.util.Briritix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class X509GuiUtils {

	/**
	 * Asks for a certificate file (PEM, DER or PKCS#7, possibly with its CA certificates), checks that
	 * it certifies the identity's key, and writes a new PKCS#12 file (in the temporary folder) with the
	 * identity's key, the new certificate and its chain, under the same passphrase. Returns the new
	 * identity, or null when cancelled or failed (the user is told why).
	 */
	public static PKCS12Reader updateUserCertificate(PKCS12Reader identity, String passphrase) {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Shell shell = display.getActiveShell();
		boolean ownShell = shell == null;
		if (ownShell) {
			shell = new Shell(display);
		}
		try {
			FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			dialog.setText("Select the new certificate for " + identity.getFirstCertificate().getSubjectDN());
			dialog.setFilterExtensions(new String[] { "*.crt;*.cer;*.pem;*.der;*.p7b;*.p7c", "*" });
			dialog.setFilterNames(new String[] { "Certificates (*.crt, *.cer, *.pem, *.der, *.p7b, *.p7c)", "All files" });
			String path = dialog.open();
			if (path == null) {
				return null;
			}
			try {
				return replaceCertificate(identity, passphrase, path);
			} catch (IOException | GeneralSecurityException e) {
				MessageDialog.openError(shell, "Update Identity", "The identity could not be updated:\n" + e.getMessage());
				return null;
			}
		} finally {
			if (ownShell) {
				shell.dispose();
			}
		}
	}

	private static PKCS12Reader replaceCertificate(PKCS12Reader identity, String passphrase, String certPath)
			throws IOException, GeneralSecurityException {
		List<X509Certificate> candidates = new ArrayList<X509Certificate>();
		try (InputStream in = new FileInputStream(certPath)) {
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				candidates.add((X509Certificate) c);
			}
		}
		X509Certificate oldCert = identity.getFirstCertificate().getX509Certificate();
		X509Certificate newCert = null;
		for (X509Certificate c : candidates) {
			if (Arrays.equals(c.getPublicKey().getEncoded(), oldCert.getPublicKey().getEncoded())) {
				newCert = c;
				break;
			}
		}
		if (newCert == null) {
			throw new GeneralSecurityException(certPath + " holds no certificate for this identity's key");
		}
		if (newCert.equals(oldCert)) {
			throw new GeneralSecurityException(certPath + " holds the identity's current certificate");
		}
		// The chain: the new certificate, then issuers found among the file's and the old chain's certificates.
		for (SSLCertificate c : identity.getCertificateChain()) {
			candidates.add(c.getX509Certificate());
		}
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(newCert);
		X509Certificate current = newCert;
		while (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
			X509Certificate issuer = null;
			for (X509Certificate c : candidates) {
				if (!chain.contains(c) && c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
					try {
						current.verify(c.getPublicKey());
						issuer = c;
						break;
					} catch (GeneralSecurityException e) {
						// not this one
					}
				}
			}
			if (issuer == null) {
				break;
			}
			chain.add(issuer);
			current = issuer;
		}
		char[] pass = passphrase.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("identity", identity.getFirstSslKey(), pass, chain.toArray(new Certificate[0]));
		File dir = new File(Briritix.getTmpDir());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the folder " + dir);
		}
		File out = File.createTempFile("updated-identity-", ".p12", dir);
		try (OutputStream os = new FileOutputStream(out)) {
			store.store(os, pass);
		}
		return new PKCS12Reader(out.getPath(), passphrase);
	}
}
