package com.briritix.d3m.editors;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.PKCS12Generator;
import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.d3m.widgets.X509Composite;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.ConfigOpFailedException;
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
 * Editor page for setting the Strong Authentication related info
 */
public class X509Properties extends D3MProperties {

    /**
     * Stays null until redisplay builds the composite; updateIdentity returns at once while it is
     * null.
     */
    private X509Composite x509Composite = null;

    private ConfigEntry configEntry;

    private static final String x509SubdirName = "x509";

    /**
     * Both are set on every redisplay; dsaX509Dir is always the "x509" subdirectory of dsaDir.
     */
    private File dsaDir = null;
    private File dsaX509Dir = null;

    public X509Properties(D3MEditor<?> editor) {
        super(editor, Widgets.ScrollType.NONE, SWT.NONE);
        fillContents();
    }

    @Override
    void fillContents() {
        // Do nothing - will be filled on redisplay
    }

    /*
     * Should only be called from updateConfigEntry.
     */
    private void installCertificates() throws D3MException {
        // An empty list leaves the matching setting untouched. A non-empty one is replaced by the
        // list returned from the install call.
        List trust = configEntry.getDsaStrongAuthTrustAnchor();
        List cert = configEntry.getDsaStrongAuthCertificate();

        try {

            if (!trust.isEmpty()) {
                configEntry.setDsaStrongAuthTrustAnchor(D3MUtil.installCertificatesInDsaSpecificDir(dsaDir, trust));
            }

            if (!cert.isEmpty()) {
                configEntry.setDsaStrongAuthCertificate(D3MUtil.installCertificatesInDsaSpecificDir(dsaDir, cert));
            }
        } catch (IOException e) {
            throw new D3MException("Failed to install directory server Strong Auth certificates",
                    "Error while installing TLS Trust Anchors and other certificates", e);
        }
    }

    /**
     * Update ConfigEntry object.
     */
    public void updateConfigEntry() throws D3MException, ConfigOpFailedException {

        // Identity first, then certificates. configEntryCommitted runs only if both steps return
        // without throwing.
        updateIdentity();
        installCertificates();
        x509Composite.configEntryCommitted();
    }

    /**
     * Makes sure that the p12 file and PPHR file are installed in the DSA's
     * directories and records them as the Strong Authentication P12 and PPHR
     * files.
     */
    public void updateIdentity() throws D3MException, ConfigOpFailedException {

        if (x509Composite == null) {
            return;
        }

        // Get newly selected identity and change it

        String p12File = null;
        String pphrFile = null;

        // Get TLS p12 dir - different from strong auth one
        File tlsDir = x509Composite.getTlsDir(configEntry.getTlsKeyInfoPaths());

        // With no reader, p12File and pphrFile stay null, so both Strong Auth file settings are
        // set to null below.
        PKCS12Reader p12Reader = x509Composite.getCurrentP12Reader();
        if (p12Reader != null) {

            // Check whether this identity already lives in one of the DSA's directories,
            // in which case it doesn't need to be copied.

            p12File = p12Reader.getFilename();
            File p12Dir = new File(p12File).getParentFile();

            // Identities already in the DSA's x509 or TLS directory are used in place. File.equals
            // compares path names, so the same directory spelt another way counts as a new file
            // and is copied.
            if (p12Dir.equals(dsaX509Dir) || p12Dir.equals(tlsDir)) {

                // The p12 was picked from the DSA's directory: make sure the
                // passphrase file matches the passphrase in use.
                pphrFile = p12File + ".pphr";

                try {
                    String pphr = D3MUtil.readPPHRFromFile(pphrFile);
                    if (!pphr.equals(x509Composite.getCurrentP12Passphrase())) {
                        // Raised only to reach the handler below, so a mismatch and an unreadable
                        // file are both handled by rewriting the .pphr file.
                        throw new IOException("passphrase different");
                    }

                } catch (IOException e1) {
                    // Passphrase file unreadable or different - write the current passphrase

                    try {
                        D3MUtil.writePPHRFile(pphrFile, x509Composite.getCurrentP12Passphrase());
                    } catch (IOException e) {
                        throw new D3MException("Updating directory server's X.509 identity file",
                                "Unable to write passphrase to " + pphrFile, e);
                    }
                }
            } else {

                // A new p12 file: copy it into place, re-encrypt it with a
                // freshly generated passphrase and save that passphrase.

                Boolean forTls = x509Composite.shouldInstallForTls();
                // A null answer counts as false, so the identity goes to the strong authentication
                // directory.
                if (forTls != null && forTls) {

                    // Installed for TLS - goes into the TLS directory
                    if (!tlsDir.exists() && !tlsDir.mkdirs()) {
                        throw new D3MException("Creating DSA's X.509 identity file",
                                "The TLS Directory " + tlsDir + " could not be created for the DSA: ", (String) null);
                    }

                    // Named after the certificate's key algorithm, for example "RSA" gives
                    // <tlsDir>/rsa.p12.
                    p12File = tlsDir + File.separator + p12Reader.getFirstCertificate().getPublicKeyAlgo().toLowerCase()
                            + ".p12";
                } else {
                    // Normal strong authentication identity
                    if (!dsaX509Dir.exists()) {
                        if (!dsaX509Dir.mkdirs()) {
                            throw new D3MException("Creating directory server's X.509 identity file",
                                    "Couldn't create directory " + dsaX509Dir, (String) null);
                        }
                    }

                    // A fixed name, so every new strong authentication identity is copied to the
                    // same path.
                    p12File = dsaX509Dir + File.separator + "d3m_x509identity.p12";
                }

                // The copy is re-encrypted under another name and moved into place only once that
                // has worked, so a failure leaves the installed identity as it was.
                String newP12File = p12File + ".new";
                try {
                    BriritixUtil.copyFile(p12Reader.getFilename(), newP12File, false);
                } catch (IOException e) {
                    throw new D3MException("Creating directory server's X.509 identity file",
                            "Couldn't copy p12 file", e);
                }

                String newPassphrase = BriritixCsr.x509_generate_passphrase();
                // The generator is built on the copy, so only the copy is re-encrypted and the
                // selected source file keeps its old passphrase.
                PKCS12Generator p12Generator = new PKCS12Generator(newP12File);

                try {
                    p12Generator.changePassphrase(x509Composite.getCurrentP12Passphrase(), newPassphrase);
                    BriritixUtil.copyFile(newP12File, p12File, true);
                } catch (IOException e) {
                    throw new D3MException("Creating directory server's X.509 identity file",
                            "Couldn't copy p12 file", e);
                } catch (CryptoException e) {

                    throw new D3MException("Encrypting directory server's X.509 identity file",
                            "Failed to load PKCS#12 file", e);
                } catch (KeyException e) {
                    throw new D3MException("Encrypting directory server's X.509 identity file",
                            "Failed to load PKCS#12 file", e);
                }

                // Written only after changePassphrase succeeds, so the .pphr file never holds a
                // passphrase the copy is not encrypted with.
                pphrFile = p12File + ".pphr";

                try {
                    D3MUtil.writePPHRFile(pphrFile, newPassphrase);

                    logger.info("Created " + p12File + " for DSA X509 identity");
                } catch (IOException e) {
                    throw new D3MException("Writing directory server's X.509 identity passphrase file",
                            "Failed to write file " + pphrFile, e);
                }
            }
        }

        String relativeP12Path = null;
        String relativePphrPath = null;

        if (p12File != null) {
            // Stored relative to the DSA directory rather than as absolute paths.
            relativeP12Path = D3MUtil.makeRelative(dsaDir, new File(p12File));
        }
        if (pphrFile != null) {
            relativePphrPath = D3MUtil.makeRelative(dsaDir, new File(pphrFile));
        }

        configEntry.setDsaStrongAuthP12file(relativeP12Path);
        configEntry.setDsaStrongAuthPPHRfile(relativePphrPath);

        // mark identity changes as committed
        x509Composite.changesCommittedToIdentities();
    }

    /**
     * Reloads the identity and certificate info shown in the composite.
     */
    public void reloadIdentityAndCerts() {
        x509Composite.refreshIdentityAndCerts();
    }

    @Override
    void redisplay() {

        // Re-read on every redisplay, so the directories and entry always match the current DSA
        // context.
        configEntry = d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry();
        dsaDir = new File(configEntry.getBriritixDirectorySession().getBriritixDsaDir());
        dsaX509Dir = new File(dsaDir, x509SubdirName);

        setTitle("X.509 Configuration", "Configuration of X.509 Strong Authentication.");

        // Remove any previously created widgets before rebuilding the composite
        Control[] children = top.getChildren();
        // Without this, each redisplay would leave the previous composite in top next to the new
        // one.
        for (Control child : children) {
            child.dispose();
        }

        x509Composite = new X509Composite(top, configEntry, dsaDir, dsaX509Dir,
                d3mEditor.dsaContext.getDS().isServerOnLocalSystem(), SWT.NONE);
        x509Composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Every change in the composite is copied straight into configEntry, so hasChanges
        // reflects the edited values.
        x509Composite.setListener(new IChangeListener() {

            @Override
            public void updateOccurred() {

                String newStatus = "Strong authentication :";

                if (x509Composite.getCurrentP12Reader() == null) {
                    newStatus = "Strong Authentication is disabled.";
                } else {
                    newStatus = "Strong authentication is enabled.";
                }

                setTitle("X.509 Configuration", newStatus);

                configEntry.setDsaStrongAuthLDAPport(x509Composite.getLdapPort());
                configEntry.setDsaStrongAuthCheckCRLs(x509Composite.getCheckCRLs());
                configEntry.setDsaStrongAuthTrustAnchor(x509Composite.getTrustAnchors());
                configEntry.setDsaStrongAuthCertificate(x509Composite.getOtherCerts());
                configEntry.setDsaStrongAuthLDAPhost(x509Composite.getLdapHost());

                boolean changed = configEntry.hasChanges();

                // identity changes are tracked by the composite, not the config entry
                setChanges(changed | x509Composite.identityLineHasChanges(), true);
            }
        });

        reloadIdentityAndCerts();

        top.layout();
    }

}
