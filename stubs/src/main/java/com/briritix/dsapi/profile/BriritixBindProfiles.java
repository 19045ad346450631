// Stand-in for the maker's absent directory API library: the process-wide bind-profile list and its store, one file in the per-user folder, passwords encrypted under the store's passphrase (PBKDF2 + AES-GCM).
package com.briritix.dsapi.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.util.Briritix;

public class BriritixBindProfiles {
	public static final String STORE_FILE = "bindprofiles.properties";
	private static final String CHECK_TEXT = "bind profile store";
	private static final int ITERATIONS = 100000;

	private static BindProfileList list;
	private static SecretKey key;
	private static byte[] salt;
	private static String passphrase;

	private BriritixBindProfiles() {
	}

	/** The current list; null until the store has been opened. */
	public static synchronized BindProfileList getBindProfileList() {
		return list;
	}

	public static File getStoreFile() {
		return new File(Briritix.getBriritixDirectory(), STORE_FILE);
	}

	public static boolean storeExists() {
		return getStoreFile().isFile();
	}

	/** Whether the store on disk is protected by a passphrase. */
	public static boolean isPassphraseProtected() {
		try {
			return storeExists() && readProps().getProperty("passphrase.salt") != null;
		} catch (IOException e) {
			return false;
		}
	}

	/** True when the open store has a passphrase, so passwords may be kept. */
	public static synchronized boolean hasPassphrase() {
		return key != null;
	}

	/**
	 * Loads the store into the current list (the same list object on reload). A null passphrase reuses the one already
	 * given. Returns false when the store is protected and the passphrase is wrong or absent. Creates an empty store
	 * (protected when a passphrase is given) when none exists.
	 */
	public static synchronized boolean open(String passphraseOrNull) throws IOException {
		String pp = passphraseOrNull != null ? passphraseOrNull : passphrase;
		if (list == null)
			list = new BindProfileList();
		if (!storeExists()) {
			setKey(pp == null || pp.isEmpty() ? null : pp, null);
			list.setProfiles(new ArrayList<>());
			save(list);
			return true;
		}
		Properties props = readProps();
		String s = props.getProperty("passphrase.salt");
		if (s != null) {
			if (pp == null)
				return false;
			try {
				SecretKey k = derive(pp, Base64.getDecoder().decode(s));
				if (!CHECK_TEXT.equals(decrypt(k, props.getProperty("passphrase.check"))))
					return false;
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				return false;
			}
			setKey(pp, Base64.getDecoder().decode(s));
		} else
			setKey(null, null);
		list.setProfiles(readProfiles(props));
		return true;
	}

	/** Sets a new passphrase (null or empty removes it), re-encrypts and saves. */
	public static synchronized void changePassphrase(String newPassphrase) throws IOException {
		if (list == null)
			list = new BindProfileList();
		setKey(newPassphrase == null || newPassphrase.isEmpty() ? null : newPassphrase, null);
		save(list);
	}

	private static void setKey(String pp, byte[] s) throws IOException {
		if (pp == null) {
			key = null;
			salt = null;
			passphrase = null;
			return;
		}
		if (s == null) {
			s = new byte[16];
			new SecureRandom().nextBytes(s);
		}
		try {
			key = derive(pp, s);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot derive the store key: " + e.getMessage(), e);
		}
		salt = s;
		passphrase = pp;
	}

	private static SecretKey derive(String pp, byte[] s) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] k = f.generateSecret(new PBEKeySpec(pp.toCharArray(), s, ITERATIONS, 256)).getEncoded();
		return new SecretKeySpec(k, "AES");
	}

	private static String encrypt(SecretKey k, String text) throws GeneralSecurityException {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv));
		byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + ct.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(ct, 0, out, iv.length, ct.length);
		return Base64.getEncoder().encodeToString(out);
	}

	private static String decrypt(SecretKey k, String b64) throws GeneralSecurityException {
		if (b64 == null)
			throw new GeneralSecurityException("no value");
		byte[] in = Base64.getDecoder().decode(b64);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, in, 0, 12));
		return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
	}

	private static Properties readProps() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(getStoreFile())) {
			p.load(in);
		}
		return p;
	}

	private static List<BindProfile> readProfiles(Properties props) throws IOException {
		List<BindProfile> out = new ArrayList<>();
		for (int i = 0; props.getProperty("profile." + i + ".name") != null; i++) {
			String pre = "profile." + i + ".";
			BindProfile p = new BindProfile();
			try {
				p.setDisplayName(props.getProperty(pre + "name"));
				p.setManaged(Boolean.parseBoolean(props.getProperty(pre + "managed")));
				p.setManagedOnLocalSystem(Boolean.parseBoolean(props.getProperty(pre + "local")));
				p.setBindType(BindProfile.BindType.valueOf(props.getProperty(pre + "bindType", "SIMPLE")));
				p.setBindDN(dn(props.getProperty(pre + "bindDN")));
				p.setUserDN(dn(props.getProperty(pre + "userDN")));
				p.setIdentityFile(props.getProperty(pre + "identityFile"));
				String a = props.getProperty(pre + "address");
				p.setBindProfileAddress(a == null ? null : new BindProfileAddress(a));
				p.setKnownDsaDN(dn(props.getProperty(pre + "dsaDN")));
				String pa = props.getProperty(pre + "dsaPA");
				p.setKnownDsaPA(pa == null ? null : new PresentationAddress(pa));
				p.setServiceName(props.getProperty(pre + "serviceName"));
				p.setDsadir(props.getProperty(pre + "dsadir"));
				if (key != null) {
					String pw = props.getProperty(pre + "password");
					p.setPassword(pw == null ? null : decrypt(key, pw));
					String ip = props.getProperty(pre + "identityPassphrase");
					p.setIdentityPassphrase(ip == null ? null : decrypt(key, ip));
				}
			} catch (BadDNException | BadSyntaxException | IllegalArgumentException | GeneralSecurityException e) {
				throw new IOException("Bad bind profile " + i + " in " + getStoreFile() + ": " + e.getMessage(), e);
			}
			out.add(p);
		}
		return out;
	}

	private static DN dn(String s) throws BadDNException {
		return s == null ? null : new DN(s);
	}

	private static void put(Properties props, String k, Object v) {
		if (v != null)
			props.setProperty(k, v.toString());
	}

	/** Writes the list to the store file; passwords are kept (encrypted) only when the store has a passphrase. */
	static synchronized void save(BindProfileList l) throws IOException {
		Properties props = new Properties();
		try {
			if (key != null) {
				props.setProperty("passphrase.salt", Base64.getEncoder().encodeToString(salt));
				props.setProperty("passphrase.check", encrypt(key, CHECK_TEXT));
			}
			int i = 0;
			for (BindProfile p : l.getProfiles()) {
				String pre = "profile." + i++ + ".";
				props.setProperty(pre + "name", p.getDisplayName() == null ? "" : p.getDisplayName());
				props.setProperty(pre + "managed", Boolean.toString(p.isManaged()));
				props.setProperty(pre + "local", Boolean.toString(p.isManagedOnLocalSystem()));
				put(props, pre + "bindType", p.getBindType());
				put(props, pre + "bindDN", p.getBindDN());
				put(props, pre + "userDN", p.getUserDN());
				put(props, pre + "identityFile", p.getIdentityFile());
				put(props, pre + "address", p.getBindProfileAddress());
				put(props, pre + "dsaDN", p.getKnownDsaDN());
				put(props, pre + "dsaPA", p.getKnownDsaPA());
				put(props, pre + "serviceName", p.getServiceName());
				put(props, pre + "dsadir", p.getDsadir());
				if (key != null) {
					if (p.getPassword() != null)
						props.setProperty(pre + "password", encrypt(key, p.getPassword()));
					if (p.getIdentityPassphrase() != null)
						props.setProperty(pre + "identityPassphrase", encrypt(key, p.getIdentityPassphrase()));
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot encrypt the bind profiles: " + e.getMessage(), e);
		}
		File f = getStoreFile();
		File dir = f.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create folder " + dir);
		File tmp = new File(dir, STORE_FILE + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			props.store(out, "Bind profiles");
		}
		tmp.setReadable(false, false);
		tmp.setReadable(true, true);
		tmp.setWritable(false, false);
		tmp.setWritable(true, true);
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
