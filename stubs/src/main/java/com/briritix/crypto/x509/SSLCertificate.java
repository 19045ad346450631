// Stand-in for the maker's absent crypto library: an X.509 certificate parsed (by the JDK) from a PEM or DER file or from DER bytes.
package com.briritix.crypto.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SSLCertificate {
	private final X509Certificate certificate;

	/** Reads a certificate file, PEM or DER. */
	public SSLCertificate(String certFilePath) {
		this(readFile(certFilePath), certFilePath);
	}

	/** Parses DER (or PEM) bytes. */
	public SSLCertificate(byte[] der) {
		this(der, "the given certificate bytes");
	}

	private SSLCertificate(byte[] data, String source) {
		if (data == null) {
			throw new CryptoException("No certificate data in " + source);
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			this.certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));
		} catch (CertificateException | ClassCastException e) {
			throw new CryptoException("Cannot parse an X.509 certificate from " + source + ": " + e.getMessage(), e);
		}
	}

	private static byte[] readFile(String path) {
		if (path == null) {
			throw new CryptoException("No certificate file given");
		}
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new CryptoException("Cannot read the certificate file " + path + ": " + e.getMessage(), e);
		}
	}

	/** The JDK certificate this object wraps. */
	public X509Certificate getX509Certificate() {
		return certificate;
	}

	public byte[] getDERBytes() {
		try {
			return certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CryptoException("Cannot encode the certificate: " + e.getMessage(), e);
		}
	}

	public String getSubjectDN() {
		return certificate.getSubjectX500Principal().getName();
	}

	/** RSA, DSA or ECDSA (the JDK's "EC" is reported as ECDSA); other algorithms as the JDK names them. */
	public String getPublicKeyAlgo() {
		String algorithm = certificate.getPublicKey().getAlgorithm();
		return "EC".equalsIgnoreCase(algorithm) ? "ECDSA" : algorithm;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SSLCertificate && certificate.equals(((SSLCertificate) other).certificate);
	}

	@Override
	public int hashCode() {
		return certificate.hashCode();
	}

	@Override
	public String toString() {
		return getSubjectDN();
	}
}
