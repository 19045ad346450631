// Stand-in for the maker's absent crypto library: re-encrypts a PKCS#12 file (JDK KeyStore) under a new passphrase.
package com.briritix.crypto.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.GeneralSecurityException;
import java.util.Collections;

public class PKCS12Generator {
	private final String p12Path;

	public PKCS12Generator(String p12Path) {
		this.p12Path = p12Path;
	}

	/**
	 * Rewrites the file with every key and the file itself protected by newPassphrase.
	 * CryptoException when the file cannot be loaded with oldPassphrase; KeyException when a key
	 * cannot be recovered or the file cannot be stored.
	 */
	public void changePassphrase(String oldPassphrase, String newPassphrase) throws KeyException {
		if (oldPassphrase == null) {
			throw new CryptoException("No passphrase for " + p12Path);
		}
		if (newPassphrase == null) {
			throw new KeyException("No new passphrase for " + p12Path);
		}
		char[] oldPass = oldPassphrase.toCharArray();
		char[] newPass = newPassphrase.toCharArray();
		KeyStore store;
		try (InputStream in = new FileInputStream(p12Path)) {
			store = KeyStore.getInstance("PKCS12");
			store.load(in, oldPass);
		} catch (IOException | GeneralSecurityException e) {
			throw new CryptoException("Cannot load the PKCS#12 file " + p12Path + ": " + e.getMessage(), e);
		}
		File target = new File(p12Path).getAbsoluteFile();
		File temp = null;
		try {
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					Key key = store.getKey(alias, oldPass);
					store.setKeyEntry(alias, key, newPass, store.getCertificateChain(alias));
				}
			}
			temp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
			try (OutputStream out = new FileOutputStream(temp)) {
				store.store(out, newPass);
			}
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | GeneralSecurityException e) {
			if (temp != null) {
				temp.delete();
			}
			KeyException failure = new KeyException("Cannot store " + p12Path + " under the new passphrase: " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}
}
