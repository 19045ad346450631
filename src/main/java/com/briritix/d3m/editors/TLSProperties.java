package com.briritix.d3m.editors;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.PKCS12Generator;
import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.widgets.TLSComposite;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyException;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * TLS properties page.
 *
 */
public class TLSProperties extends D3MProperties {

	/**
	 * Null until the first redisplay(), and replaced on every later one. Apart from
	 * updateIdentities(), the methods using it need redisplay() to have run first.
	 */
	private TLSComposite tlsComposite;
	/**
	 * Base directory for installed certificates and for the relative paths stored in the config
	 * entry. It is set in redisplay().
	 */
	private File dsaDir = null;
	private ConfigEntry configEntry;

	public TLSProperties(D3MEditor<?> d3mEditor) {
		super(d3mEditor, Widgets.ScrollType.NONE, SWT.NONE);
		fillContents();
	}

	void fillContents() {
		// Nothing to do here since the TLSComposite is created in redisplay().
	}

	/**
	 * Store trust anchors and other certificates in DSA-specific directories.
	 *
	 * @throws D3MException
	 * NOTE: Although identities are saved as well, that's done in updateIdentities() method together with other
	 * identity-related operations, so it's not part of this method.
	 */
	private void installCertificates() throws D3MException {
		// Empty lists are left as they are. Non-empty ones are replaced by the list the install
		// call returns.
		List anchors = configEntry.getTlsTrustAnchor();
		List other = configEntry.getTlsOtherCertificates();

		try {
			// Install existing anchors and other certs if they aren't blank.
			if (!anchors.isEmpty()) {
				configEntry.setTlsTrustAnchor(D3MUtil.installCertificatesInDsaSpecificDir(dsaDir, anchors));
			}
			if (!other.isEmpty()) {
				configEntry.setTlsOtherCertificates(D3MUtil.installCertificatesInDsaSpecificDir(dsaDir, other));
			}
		} catch (IOException ioe) {
			throw new D3MException("Failed to install TLS certificates",
					"Error while installing TLS Trust Anchors and other certificates", ioe);
		}
	}

	public void updateConfigEntry() throws D3MException {
		// Identities are written first, then certificates. If either step throws,
		// configEntryCommitted() is never reached, so the composite still holds its pending
		// changes.
		updateIdentities();
		installCertificates();
		tlsComposite.configEntryCommitted();
	}

	/**
	 * Create (if needed) or update identities if required.
	 *
	 * @throws D3MException
	 * When an identity file or its passphrase file can't be written.
	 */
	private void updateIdentities() throws D3MException {
		if (tlsComposite == null) {
			return;
		}

		// Returning here also skips changesCommittedToIdentities(), since there is nothing to
		// commit.
		if (!tlsComposite.identityLineHasChanges()) {
			// No changes, nothing to do here.
			return;
		}

		// Each key type is handled on its own. A type named X maps to x.p12 in the TLS directory,
		// with x.p12.pphr beside it.
		for (CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES key_type : CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
			if (tlsComposite.isIdentityChanged(key_type)) {
				PKCS12Reader p12Reader = tlsComposite.getP12Reader(key_type);
				String oldPassphrase = tlsComposite.getP12Passphrase(key_type);

				File tlsIdDir = tlsComposite.getTlsDir(configEntry.getTlsKeyInfoPaths());
				File p12File = new File(tlsIdDir, key_type.name().toLowerCase() + ".p12");
				String pphrFilePath = p12File.getAbsolutePath() + ".pphr";
				File newP12 = p12File;
				if (p12Reader != null) {
					// Setting new identity
					try {
						if (!tlsIdDir.exists()) {
							if (!tlsIdDir.mkdirs()) {
								throw new IOException("The TLS Directory " + tlsIdDir
										+ " could not be created for the " + "directory server: ");
							}
						}
						File origP12 = new File(p12Reader.getFilename());
						// When the chosen file already is the target file, no copy is made. A copy
						// is re-encrypted under another name and moved into place only once that has
						// worked, so a failure leaves the installed identity as it was.
						if (!origP12.equals(p12File)) {
							newP12 = new File(p12File.getPath() + ".new");
							BriritixUtil.copyFile(p12Reader.getFilename(), newP12.getAbsolutePath(), false);
						}
					} catch (IOException e) {
						throw new D3MException("Creating TLS identity file for keytype " + key_type.name(),
								"Couldn't create p12 file for " + key_type.name() + " key.", e);
					}
					// A new passphrase is generated for every identity set here. The .p12 is
					// re-encrypted before the .pphr file is written, so both steps must succeed
					// for the pair to match.
					String newPassphrase = BriritixCsr.x509_generate_passphrase();
					PKCS12Generator p12Generator = new PKCS12Generator(newP12.getAbsolutePath());
					try {
						p12Generator.changePassphrase(oldPassphrase, newPassphrase);
						BriritixUtil.copyFile(newP12.getAbsolutePath(), p12File.getAbsolutePath(), true);
						// Only the key type chosen for X.509 repoints the DSA strong-auth files,
						// using paths relative to dsaDir.
						if (key_type == tlsComposite.keyTypeToInstallForX509()) {
							// If x509 identity is TLS identity, we have to change its entry in ConfigEntry.
							String p12Path = D3MUtil.makeRelative(dsaDir, p12File);
							String pphrPath = D3MUtil.makeRelative(dsaDir, new File(pphrFilePath));
							configEntry.setDsaStrongAuthP12file(p12Path);
							configEntry.setDsaStrongAuthPPHRfile(pphrPath);
						}
					} catch (IOException e) {
						throw new D3MException("Creating TLS identity file for keytype " + key_type.name(),
								"Couldn't create p12 file for " + key_type.name() + " key.", e);
					} catch (CryptoException e) {
						throw new D3MException("Encrypting TLS identity file",
								"Failed to load the identity file for " + key_type.name() + " key.", e);
					} catch (KeyException e) {
						throw new D3MException("Encrypting TLS identity file",
								"Failed to store the TLS identity for " + key_type.name() + " key.", e);
					}
					try {
						D3MUtil.writePPHRFile(pphrFilePath, newPassphrase);
						logger.info("Created " + p12File.getAbsolutePath() + " as a TLS identity for "
								+ key_type.name() + " key.");
					} catch (IOException e) {
						throw new D3MException("Writing TLS identity passphrase file for " + key_type.name()
								+ " key.", "Failed to write file " + pphrFilePath, e);
					}
				} else {
					// User asked to disable the TLS identity.
					if (tlsComposite.isTlsIdentityAlsoX509Identity(key_type) && p12File.exists()) {
						// Copy the TLS id to the X.509 locations, so it continues to work as the
						// DSA identity.
						moveTlsIdToX509Id(p12File, pphrFilePath);
					} else {
						// The delete() results are ignored, so files that are already absent cause
						// no error.
						p12File.delete();
						new File(pphrFilePath).delete();
					}
				}
			}
		}
		// Reached only when every changed key type succeeded. Any exception leaves the composite
		// marked as changed.
		tlsComposite.changesCommittedToIdentities();
	}

	/**
	 * Copies a TLS identity that also serves as the DSA's X.509 identity to the X.509 identity location
	 * and updates the config entry to point there.
	 * @throws D3MException
	 * Thrown when IOException caught. It lets the caller know that wanted changes aren't done.
	 */
	private void moveTlsIdToX509Id(File p12File, String pphrFilePath) throws D3MException {
		// Fixed target: dsaDir/x509/d3m_x509identity.p12, with its passphrase file at the same
		// path plus ".pphr".
		File x509Dir = new File(dsaDir, "x509");
		String p12Name = "d3m_x509identity.p12";
		String p12FilePath = x509Dir + File.separator + p12Name;
		String x509PphrPath = p12FilePath + ".pphr";

		try {
			if (!x509Dir.exists()) {
				// Create directory, if it haven't existed.
				if (!x509Dir.mkdirs()) {
					// This D3MException is not caught by the IOException handler below and passes
					// to the caller unchanged.
					throw new D3MException("Creating directory server's X.509 identity file",
							"Couldn't create directory " + x509Dir, (String)null);
				}
			}

			// Copy files around in file system.
			BriritixUtil.copyFile(p12File.getAbsolutePath(), p12FilePath, true);
			BriritixUtil.copyFile(pphrFilePath, x509PphrPath, true);

			// Update Config entry.
			String p12Path = D3MUtil.makeRelative(dsaDir, new File(p12FilePath));
			String pphrPath = D3MUtil.makeRelative(dsaDir, new File(x509PphrPath));
			configEntry.setDsaStrongAuthP12file(p12Path);
			configEntry.setDsaStrongAuthPPHRfile(pphrPath);
		} catch (IOException e) {
			throw new D3MException("Saving TLS identity file as X.509 identity before deleting TLS identity ",
					"Failed to write file " + p12FilePath + "/" + x509PphrPath, e);
		}
	}

	public void reloadIdentitiesAndCerts() {
		tlsComposite.refreshIdentitiesAndCerts();
	}

    void redisplay(){
  		configEntry = d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry();
  		dsaDir = new File(configEntry.getBriritixDirectorySession().getBriritixDsaDir());

		setTitle("TLS Configuration", "Configuration of TLS attributes");
		// The composite is rebuilt on each redisplay. Old children are disposed first so that top
		// holds a single TLSComposite.
		Control[] children = top.getChildren();
		for (Control child : children) {
			child.dispose();
		}
        tlsComposite = new TLSComposite(top, dsaDir, configEntry, d3mEditor.dsaContext.getDS().isServerOnLocalSystem());
        tlsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Every change copies all TLS fields from the composite into the entry. Identity changes
        // are counted separately because they reach the entry only in updateConfigEntry().
        tlsComposite.setListener(new IChangeListener(){

            @Override
            public void updateOccurred() {
                // update ConfigEntry
                configEntry.setTlsConfiguredCipherSuites(D3MUtil.convertStrListToIntList(tlsComposite.getTlsConfiguredCipherSuites()));
                configEntry.setTlsSupportFlags(tlsComposite.getTlsSupportFlags());
                configEntry.setTlsKeyInfoPaths(tlsComposite.getTlsKeyInfoPaths());
                configEntry.setTlsDHParamsPath(tlsComposite.getTlsDhParams());
                configEntry.setTlsRandomSeedPath(tlsComposite.getTlsRandomSeedPath());
                configEntry.setTlsSessionCacheTimeout(tlsComposite.getSessioncacheTimeout());
                configEntry.setTlsVerifyClient(tlsComposite.getTlsVerifyClient());
                configEntry.setTlsVerifyDepth(tlsComposite.getTlsVerifyDepth());
                configEntry.setTlsTrustAnchor(tlsComposite.getTrustAnchors());
                configEntry.setTlsOtherCertificates(tlsComposite.getOtherCerts());
                configEntry.setTlsLDAPhost(tlsComposite.getLdapHost());
                configEntry.setTlsLDAPport(tlsComposite.getLdapPort());
                configEntry.setTlsCheckCRLs(tlsComposite.getCheckCRLs());
                configEntry.setTlsDontTrustIdentities(tlsComposite.isDontTrustIdentities());

                // update and check config entry for changes
	            boolean change = configEntry.hasChanges();
	            setChanges(tlsComposite.identityLineHasChanges() || change, true);
            }
        });

	       // Loads identities and certificates into the new composite, then lays out top again so
	       // the new child is shown.
	       reloadIdentitiesAndCerts();
	       top.layout();
    }
}
