// Stand-in for the maker's absent directory API library: one saved way of reaching a directory server (address, credentials, the DSA's name and address, its folder and service).
package com.briritix.dsapi.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.util.ssl.KeyStoreKeyManager;

public class BindProfile {
	/** How a profile binds. */
	public enum BindType {
		ANONYMOUS, SIMPLE, STRONG
	}

	/** What a bind produced. */
	public static class BindResult {
		public BriritixDirectorySession session;

		public BindResult(BriritixDirectorySession session) {
			this.session = session;
		}
	}

	private String displayName;
	private boolean managed;
	private boolean managedOnLocalSystem;
	private BindType bindType = BindType.SIMPLE;
	private DN bindDN;
	private String password;
	private DN userDN;
	private String identityFile;
	private String identityPassphrase;
	private BindProfileAddress bindProfileAddress;
	private DN knownDsaDN;
	private PresentationAddress knownDsaPA;
	private String serviceName;
	private String dsadir;

	public BindProfile() {
	}

	public BindProfile(BindProfile o) {
		displayName = o.displayName;
		managed = o.managed;
		managedOnLocalSystem = o.managedOnLocalSystem;
		bindType = o.bindType;
		bindDN = o.bindDN;
		password = o.password;
		userDN = o.userDN;
		identityFile = o.identityFile;
		identityPassphrase = o.identityPassphrase;
		bindProfileAddress = o.bindProfileAddress;
		knownDsaDN = o.knownDsaDN;
		knownDsaPA = o.knownDsaPA;
		serviceName = o.serviceName;
		dsadir = o.dsadir;
	}

	/** Connects to the profile's address and binds with its credentials. */
	public BindResult bind(CommonArgs args) throws DSAPIException {
		if (bindProfileAddress == null)
			throw new DSAPIException("The bind profile '" + displayName + "' has no address");
		BriritixDirectorySession s = new BriritixDirectorySession(bindProfileAddress);
		switch (bindType) {
		case ANONYMOUS:
			s.bind(args);
			break;
		case SIMPLE:
			if (bindDN == null || password == null)
				throw new DSAPIException("The bind profile '" + displayName + "' lacks its bind DN or password");
			s.bind(bindDN.toString(), password, args);
			break;
		case STRONG:
			s.bindWithIdentity(openIdentity(), args);
			break;
		}
		return new BindResult(s);
	}

	/** Opens the PKCS#12 identity with the profile's passphrase. */
	private KeyStoreKeyManager openIdentity() throws DSAPIException {
		if (identityFile == null || identityPassphrase == null)
			throw new DSAPIException("The bind profile '" + displayName + "' lacks its identity file or passphrase");
		char[] pass = identityPassphrase.toCharArray();
		try (InputStream in = new FileInputStream(identityFile)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass);
			return new KeyStoreKeyManager(new File(identityFile), pass, "PKCS12", null);
		} catch (IOException | GeneralSecurityException e) {
			throw new DSAPIException("Cannot open the identity " + identityFile + ": " + e.getMessage(), e);
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Managed profiles hold credentials and can be managed; others only describe a DSA. */
	public boolean isManaged() {
		return managed;
	}

	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	public boolean isManagedOnLocalSystem() {
		return managed && managedOnLocalSystem;
	}

	public void setManagedOnLocalSystem(boolean local) {
		managedOnLocalSystem = local;
	}

	/** True when a managed profile lacks the password (simple bind) or the identity passphrase (strong bind) it needs. */
	public boolean isPasswordRequired() {
		if (!managed)
			return false;
		if (bindType == BindType.SIMPLE)
			return password == null;
		if (bindType == BindType.STRONG)
			return identityPassphrase == null;
		return false;
	}

	public BindType getBindType() {
		return bindType;
	}

	public void setBindType(BindType bindType) {
		this.bindType = bindType;
	}

	public DN getBindDN() {
		return bindDN;
	}

	public void setBindDN(DN bindDN) {
		this.bindDN = bindDN;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The identity's user DN (strong bind). */
	public DN getUserDN() {
		return userDN;
	}

	public void setUserDN(DN userDN) {
		this.userDN = userDN;
	}

	/** The PKCS#12 identity file (strong bind). */
	public String getIdentityFile() {
		return identityFile;
	}

	public void setIdentityFile(String identityFile) {
		this.identityFile = identityFile;
	}

	public String getIdentityPassphrase() {
		return identityPassphrase;
	}

	public void setIdentityPassphrase(String identityPassphrase) {
		this.identityPassphrase = identityPassphrase;
	}

	public BindProfileAddress getBindProfileAddress() {
		return bindProfileAddress;
	}

	public void setBindProfileAddress(BindProfileAddress address) {
		bindProfileAddress = address;
	}

	public DN getKnownDsaDN() {
		return knownDsaDN;
	}

	public void setKnownDsaDN(DN dn) {
		knownDsaDN = dn;
	}

	public PresentationAddress getKnownDsaPA() {
		return knownDsaPA;
	}

	public void setKnownDsaPA(PresentationAddress pa) {
		knownDsaPA = pa;
	}

	/** The DSA's access point (its DN and presentation address), or null when either is unknown. */
	public AccessPoint getAP() {
		if (knownDsaDN == null || knownDsaPA == null)
			return null;
		try {
			return new AccessPoint(knownDsaDN, knownDsaPA);
		} catch (DSAPIException e) {
			return null;
		}
	}

	public void setAP(AccessPoint ap) {
		knownDsaDN = ap == null ? null : ap.getName();
		knownDsaPA = ap == null ? null : ap.getPresentationAddress();
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/** The DSA's folder (the server's -D argument). */
	public String getDsadir() {
		return dsadir;
	}

	public void setDsadir(String dsadir) {
		this.dsadir = dsadir;
	}

	@Override
	public String toString() {
		return displayName + " (" + bindProfileAddress + ")";
	}
}
