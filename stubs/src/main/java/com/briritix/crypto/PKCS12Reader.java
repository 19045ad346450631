// Stand-in for the maker's absent crypto library: opens a PKCS#12 identity file (JDK KeyStore "PKCS12") with its passphrase.
package com.briritix.crypto;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PKCS12Reader implements CertWithKeyObject {
	private final String filename;
	private final PrivateKey key;
	private final List<SSLCertificate> chain = new ArrayList<SSLCertificate>();

	/**
	 * Loads the first key entry of the file. IOException: not a readable PKCS#12 file, or one without
	 * a key and certificate; CertificateException: the passphrase is incorrect (or a certificate in it
	 * cannot be read); KeyStoreException: the JDK cannot handle PKCS#12.
	 */
	public PKCS12Reader(String p12Path, String passphrase) throws IOException, CertificateException, KeyStoreException {
		this.filename = p12Path;
		if (p12Path == null) {
			throw new IOException("No PKCS#12 file given");
		}
		char[] pass = passphrase == null ? null : passphrase.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12Path)) {
			store.load(in, pass);
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw passphraseIncorrect(p12Path, e);
			}
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		PrivateKey firstKey = null;
		Certificate[] firstChain = null;
		try {
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					Key k = store.getKey(alias, pass);
					Certificate[] c = store.getCertificateChain(alias);
					if (k instanceof PrivateKey && c != null && c.length > 0) {
						firstKey = (PrivateKey) k;
						firstChain = c;
						break;
					}
				}
			}
		} catch (UnrecoverableKeyException e) {
			throw passphraseIncorrect(p12Path, e);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		if (firstKey == null) {
			throw new IOException(p12Path + " holds no private key with its certificate");
		}
		this.key = firstKey;
		for (Certificate c : firstChain) {
			if (!(c instanceof X509Certificate)) {
				throw new CertificateException(p12Path + " holds a certificate that is not X.509");
			}
			try {
				chain.add(new SSLCertificate(c.getEncoded()));
			} catch (CertificateEncodingException | CryptoException e) {
				throw new CertificateException("Cannot read a certificate of " + p12Path + ": " + e.getMessage(), e);
			}
		}
	}

	private static CertificateException passphraseIncorrect(String p12Path, Exception cause) {
		return new CertificateException("The passphrase for " + p12Path + " is incorrect", cause);
	}

	/** The path as it was given. */
	public String getFilename() {
		return filename;
	}

	public SSLCertificate getFirstCertificate() {
		return chain.get(0);
	}

	public PrivateKey getFirstSslKey() {
		return key;
	}

	public List<SSLCertificate> getCertificateChain() {
		return Collections.unmodifiableList(chain);
	}

	/** The top certificate of the chain when it is self-signed (a root CA), else null. */
	public SSLCertificate getTrustAnchor() {
		SSLCertificate top = chain.get(chain.size() - 1);
		X509Certificate x = top.getX509Certificate();
		if (!x.getSubjectX500Principal().equals(x.getIssuerX500Principal())) {
			return null;
		}
		try {
			x.verify(x.getPublicKey());
			return top;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** One line: the certificate's subject and when it expires. */
	public String getBasicInformation() {
		X509Certificate x = getFirstCertificate().getX509Certificate();
		return x.getSubjectX500Principal().getName() + ", expires "
				+ new SimpleDateFormat("yyyy-MM-dd").format(x.getNotAfter());
	}

	@Override
	public String toString() {
		return filename;
	}
}
