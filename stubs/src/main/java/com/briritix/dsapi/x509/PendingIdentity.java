// Stand-in for the maker's absent directory API library: a deferred identity, a certificate request <name>.p10 with its private key in <name>.pem (Bouncy Castle reads both).
package com.briritix.dsapi.x509;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import com.briritix.crypto.x509.CryptoException;

public class PendingIdentity {
	private final String name;
	private final PKCS10CertificationRequest request;
	private final PrivateKey key;

	public PendingIdentity(String p10Path, String pemPassphrase) throws CryptoException {
		File p10 = new File(p10Path);
		String base = p10.getName();
		if (base.endsWith(".p10"))
			base = base.substring(0, base.length() - 4);
		this.name = base;
		this.request = readRequest(p10);
		this.key = readKey(new File(p10.getParentFile(), base + ".pem"), pemPassphrase == null ? "" : pemPassphrase);
	}

	private static PKCS10CertificationRequest readRequest(File f) {
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (text.contains("-----BEGIN")) {
				try (PEMParser p = new PEMParser(new java.io.StringReader(text))) {
					Object o = p.readObject();
					if (o instanceof PKCS10CertificationRequest)
						return (PKCS10CertificationRequest) o;
					throw new CryptoException(f + " holds no certificate request");
				}
			}
			return new PKCS10CertificationRequest(data);
		} catch (IOException | RuntimeException e) {
			if (e instanceof CryptoException)
				throw (CryptoException) e;
			throw new CryptoException("Cannot read the certificate request " + f + ": " + e.getMessage(), e);
		}
	}

	private static PrivateKey readKey(File f, String pass) {
		JcaPEMKeyConverter conv = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider());
		try (Reader r = new FileReader(f); PEMParser p = new PEMParser(r)) {
			Object o = p.readObject();
			if (o instanceof PEMEncryptedKeyPair)
				o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(pass.toCharArray()));
			if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
				InputDecryptorProvider d = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
					.build(pass.toCharArray());
				o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(d);
			}
			if (o instanceof PEMKeyPair)
				return conv.getKeyPair((PEMKeyPair) o).getPrivate();
			if (o instanceof PrivateKeyInfo)
				return conv.getPrivateKey((PrivateKeyInfo) o);
			throw new CryptoException(f + " holds no private key");
		} catch (IOException | OperatorCreationException | PKCSException | RuntimeException e) {
			if (e instanceof CryptoException)
				throw (CryptoException) e;
			throw new CryptoException("Cannot read the private key " + f + ": " + e.getMessage(), e);
		}
	}

	/** The private key; its getAlgorithm() names the key type (RSA, DSA, EC, ...). */
	public java.security.Key getKey() {
		return key;
	}

	public PKCS10CertificationRequest getRequest() {
		return request;
	}

	/** The base name of the request file, e.g. "rsa" for rsa.p10. */
	public String getName() {
		return name;
	}
}
