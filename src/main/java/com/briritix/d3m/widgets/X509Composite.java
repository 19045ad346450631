/*
 * Builds an SWT panel for configuring a directory server's X.509 strong-authentication identity,
 * with tabs for the identity, trust anchors, other certificates and the LDAP server connection.
 * The identity is a PKCS#12 reader plus passphrase, kept as an "original" pair read from the
 * configured files or last committed, and a "current" pair that the buttons replace. Each button
 * handler (Create, Resume, Pick, Remove, Update) ends in setNewP12File, which flags changes
 * against the original, rebuilds the identity's trust anchor list, refreshes labels and button
 * states, and calls updateUI. When the panel is not local, reloadIdentity disables all identity
 * buttons and the identity files are not read.
 */
package com.briritix.d3m.widgets;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapigui.wizard.identity.CreateDsaIdentityWizard;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.X509GuiUtils;
import com.briritix.x509gui.dialogs.ShowCertWithKeyObjectDialog;
import com.briritix.x509gui.dialogs.ShowX509IdentitiesDialog;
import com.briritix.x509gui.wizards.GenerateCsrFromCertWizard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class X509Composite extends SecurityAttrBaseComposite {
	/**
	 * Baseline pair, set by computeInitialP12Values and by changesCommittedToIdentities;
	 * setNewP12File compares the current pair against it to set identityLineHasChanges.
	 */
	private PKCS12Reader originalP12Reader = null;
	private String originalP12Passphrase = null;
	/**
	 * Pair shown in the GUI; a null reader means no identity is configured, and most button states
	 * and labels are derived from that.
	 */
	private PKCS12Reader currentP12Reader = null;
	private String currentP12Passphrase = null;
	/**
	 * Null when there is no current identity, otherwise a list holding zero or one certificate:
	 * the identity's trust anchor if getTrustAnchor finds one.
	 */
	private List<SSLCertificate> currentIdentityTrustAnchors = null;
	
	private VLabel identityInfoLabel = null; 
	/**
	 * Shown when an identity is set; setNewP12File swaps it with noIdentityInfoMsg depending on
	 * whether currentP12Reader is null.
	 */
	private final String identityInfoMessage = "\nThe directory server's identity is stored in a passphrase-protected PKCS#12 file which contains its certificate.\n";
	private static final String noIdentityInfoMsg = "\n" +
			"X.509 strong authentication is currently disabled because no identity is configured. Use \"Create\" or \"Pick\" to configure an identity.\n";

	private Button selectButton, createButton, resumeButton, removeButton, viewButton, updateButton;
	private VLabel identityInfoImgLbl, identityWarnLbl;
	private Composite buttonComposite;
	private Text identityText;
	private Button generateCsrButton;
	/**
	 * Tri-state: null means no install choice is pending; Create and Resume set it from the
	 * wizard, while Resume, Pick, Remove and a commit reset it to null.
	 */
	private Boolean installForTls = null;
	
	/**
	 * Constructs a new composite under the specified parent; this composite
	 * contains a tab for displaying the identity, a tab for the trust anchors,
	 * a tab for the other certificates and a tab for the LDAP server.
	 * <p>
	 * @param parent The SWT parent container
	 * @param configEntry The configuration for this directory instance
	 * @param dsaDir The directory where the configuration file for this
	 * directory instance is located; filenames in the config entry are relative
	 * to this dir
	 * @param p12Dir The directory where the PKCS#12 files are stored
	 * @param isLocal Whether this D3M is on the local computer; if false,
	 * everything will only be displayed and nothing will be changed
	 * @param style Any custom style options you'd like to pass to this composite
	 */
	public X509Composite(
			final Composite parent,
			final ConfigEntry configEntry,
			final File dsaDir,
			final File p12Dir,
			final boolean isLocal,
			final int style) {
		super(parent, style, dsaDir, configEntry, isLocal, false);
		
		// Get all parameters from the config entry
		String p12file = configEntry.getDsaStrongAuthP12file();
		String pphrfile = configEntry.getDsaStrongAuthPPHRfile();
		String ldapHost = configEntry.getDsaStrongAuthLDAPhost();
		Integer ldapPort = configEntry.getDsaStrongAuthLDAPport();
		Boolean checkCrls = configEntry.getDsaStrongAuthCheckCRLs();
		List<String> trustAnchorPaths = configEntry.getDsaStrongAuthTrustAnchor();
		List<String> certFilePaths = configEntry.getDsaStrongAuthCertificate();

		// Add the tab containing the identity 
		this.createIdentityTab(p12Dir.getAbsolutePath(),
				D3MUtil.makeAbsolute(dsaDir, p12file),
				D3MUtil.makeAbsolute(dsaDir, pphrfile));
		
		// Add the tab for the trust anchors:
		List<SSLCertificate> fixedCerts = new ArrayList<SSLCertificate>();
		// Must come after createIdentityTab, because that method ends in reloadIdentity, which is
		// what sets currentP12Reader; before it the reader is still null and no anchor would be
		// found.
		SSLCertificate identityTrustAnchor = getTrustAnchor(this.currentP12Reader);
		if (identityTrustAnchor != null) {
			fixedCerts.add(identityTrustAnchor);
		}
		// When not local, the configured path lists are replaced by null, so the tabs are built
		// without the configured trust anchor and certificate paths.
		this.createTrustAnchorsTab(fixedCerts, isLocal? trustAnchorPaths : null);
		
		// Add the tab for the certificates
		this.createOtherCertsTab(isLocal? certFilePaths : null);
		
		// Add the tab for the LDAP server connection
		this.createLdapServerTab(ldapHost, ldapPort, checkCrls);
		
		enableDisableCertificateControls(!this.isLocal);
	}
	
	/**
	 * Builds the identity tab's info area and button column, attaches one listener per button,
	 * then calls reloadIdentity to set the initial identity, labels and button states.
	 */
	private void createIdentityTab(
			final String p12DirStr,
			final String p12FileAbs,
			final String pphrFileAbs) {
		final Composite idComp = Widgets.createTab(this.folder, "Identity", Widgets.ScrollType.VERTICAL_ONLY);
		
		final Composite infoComp = new Composite(idComp, SWT.BORDER);
		// Two-column grid: the info label and icon fill the first row, the identity text takes one
		// cell of the second, and the warning label spans both columns of a third row.
		infoComp.setLayout(new GridLayout(2, false));
		infoComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		this.identityInfoLabel = Widgets.createLabel(infoComp, this.identityInfoMessage);
		this.identityInfoImgLbl = new VLabel(infoComp, SWT.NONE);
		
		this.identityText = new Text(infoComp, SWT.READ_ONLY | SWT.BORDER);
		this.identityText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		this.identityWarnLbl = new VLabel(infoComp, SWT.WRAP);
		this.identityWarnLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		this.buttonComposite = new Composite(idComp, SWT.NONE);
		buttonComposite.setLayout(new GridLayout());
		buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		createButton = new Button(buttonComposite, SWT.PUSH);
		createButton.setText("Create...");
		createButton.setToolTipText("Start a wizard to create a new X.509 identity for the directory server");
		createButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				// The wizard is offered every supported key type, plus the identities already
				// installed in the session.
				final CreateDsaIdentityWizard identityWizard = new CreateDsaIdentityWizard(
						X509Composite.this.configEntry.getBriritixDirectorySession(),
						Arrays.asList(CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.values()),
						false,
						D3MUtil.determineInstalledIdentities(true, configEntry.getBriritixDirectorySession()));
				final BriritixWizardDialog dialog = new BriritixWizardDialog(
						X509Composite.this.getShell(),
						identityWizard)
					{
						// Give the wizard dialog a fixed initial size
						protected Point getInitialSize() {
							// Sizes are given in characters (92 wide, 36 high), converted to
							// pixels with the dialog font, then passed through computeSize to get
							// the shell size.
							int width = this.convertWidthInCharsToPixels(92);
							int height = this.convertHeightInCharsToPixels(36);
							return this.getShell().computeSize(width, height);
						}
					};
				int dialogResult = dialog.open();
				// Handle the wizard result:
				if (dialogResult != Window.CANCEL) {
					PKCS12Reader createdP12 = identityWizard.getGeneratedP12Reader();
					if (createdP12 != null) {
						if (identityWizard.isEnableSaslExternalSelected()) {
							// Built from originalMechList rather than the current setting; for
							// example, an original list "PLAIN" becomes "EXTERNAL PLAIN".
							X509Composite.this.configEntry.setSASLAvailableMechanisms(
									"EXTERNAL " + X509Composite.this.originalMechList);
						}
						X509Composite.this.setNewP12File(
								createdP12,
								identityWizard.getGeneratedP12Passphrase());
						// Recorded only when an identity was produced; shouldInstallForTls hands
						// this choice to the caller.
						installForTls=identityWizard.isAlternateInstallOptionSelected();
					} else {
						boolean pendingIDs = D3MUtil.getPendingIDsForDsa(dsaDir.getAbsolutePath(), false).size() > 0;
						X509Composite.this.resumeButton.setEnabled(
								X509Composite.this.currentP12Reader == null && pendingIDs);
					}
				}
			}
		});
		
		this.resumeButton = new Button(buttonComposite, SWT.PUSH);
		this.resumeButton.setText("Resume...");
		this.resumeButton.setToolTipText("Resume X.509 identity creation from one of the deferred identities");
		this.resumeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.resumeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				// Cleared before the wizard opens, so a Resume that produces no identity leaves no
				// stale choice behind.
				X509Composite.this.installForTls=null;
				final CreateDsaIdentityWizard identityWizard = new CreateDsaIdentityWizard(
						X509Composite.this.configEntry.getBriritixDirectorySession(),
						D3MUtil.getPendingIDsForDsa(dsaDir.getAbsolutePath(), false),
						false,
						D3MUtil.determineInstalledIdentities(true, configEntry.getBriritixDirectorySession()));
				final BriritixWizardDialog dialog = new BriritixWizardDialog(
						X509Composite.this.getShell(),
						identityWizard);
				int dialogResult = dialog.open();
				// Handle the wizard result:
				if (dialogResult != Window.CANCEL) {
					PKCS12Reader createdP12 = identityWizard.getGeneratedP12Reader();
					if (createdP12 != null) {
						if (identityWizard.isEnableSaslExternalSelected()) {
							X509Composite.this.configEntry.setSASLAvailableMechanisms(
									"EXTERNAL " + X509Composite.this.originalMechList);
						}
						X509Composite.this.setNewP12File(
								createdP12,
								identityWizard.getGeneratedP12Passphrase());
						installForTls=identityWizard.isAlternateInstallOptionSelected();
					}
				} else {
					boolean pendingIDs = D3MUtil.getPendingIDsForDsa(dsaDir.getAbsolutePath(), false).size() > 0;
					X509Composite.this.resumeButton.setEnabled(
							X509Composite.this.currentP12Reader == null && pendingIDs);
				}
			}
		});
		
		this.selectButton = new Button(buttonComposite, SWT.PUSH);
		this.selectButton.setText("Pick...");
		this.selectButton.setToolTipText("Set an X.509 identity for the directory server by selecting a PKCS#12 file from the file system");
		this.selectButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				// Lists the PKCS#12 identities under p12DirStr, using the password provider built
				// from the passphrase file to decrypt them.
				final ShowX509IdentitiesDialog identitiesDlg = new ShowX509IdentitiesDialog(
						X509Composite.this.getShell(),
						p12DirStr,
						D3MUtil.getPasswordproviderFromPphrFile(),
						false, true, false, false);
				int dialogResult = identitiesDlg.open();
				// Handle the dialog result:
				if (dialogResult != Window.CANCEL) {
					X509Composite.this.installForTls=null;
					CertWithKeyObject certWKO = identitiesDlg.getSelectedItem();
					// Only PKCS12Reader selections are accepted; any other CertWithKeyObject
					// throws a RuntimeException out of the selection listener.
					if (certWKO instanceof PKCS12Reader) {
						PKCS12Reader p12ReaderKO = (PKCS12Reader) certWKO;
						String p12passphrase = identitiesDlg.getDecryptPassphrase();
						X509Composite.this.setNewP12File(p12ReaderKO, p12passphrase);
					} else {
						throw new RuntimeException("Cannot deal with non PKCS#12 stuff here");
					}
				}
			}
		});
		
		this.removeButton = new Button(buttonComposite, SWT.PUSH);
		this.removeButton.setText("Remove...");
		this.removeButton.setToolTipText("Remove the directory server's X.509 identity");
		this.removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				// Ask for confirmation:
				String msg = "This will disable X.509 strong authentication for the directory server.";
				// When the identity is also used for TLS, the confirmation text names the public
				// key algorithm of its first certificate.
				if (X509Composite.this.isX509IdentityAlsoTlsIdentity(X509Composite.this.currentP12Reader)) {
					msg += "\nNote that this identity will still be used for TLS (" +
							X509Composite.this.currentP12Reader.getFirstCertificate().getPublicKeyAlgo()+
							") connections.";
				}
				msg += "\nAre you sure you want to remove the directory server's X.509 identity ?";
				boolean doRemove = MessageDialog.openConfirm(
						X509Composite.this.getShell(),
						"Confirm Remove X.509 identity",
						msg);
				if (doRemove) {
					X509Composite.this.installForTls=null;
					X509Composite.this.setNewP12File(null, null);
				}
			}
		});
		
		this.viewButton = new Button(buttonComposite, SWT.PUSH);
		this.viewButton.setText("View");
		this.viewButton.setToolTipText("View the directory server's X.509 identity");
		this.viewButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.viewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				// Guards against a null reader, although enableDisableButtons already disables
				// View whenever there is no identity.
				if (X509Composite.this.currentP12Reader != null) {
					// Show a dialog containing only the viewed identity container:
					new ShowCertWithKeyObjectDialog(X509Composite.this.getShell(),
							X509Composite.this.currentP12Reader).open();
				}
			}
		});
		
		this.generateCsrButton = new Button(buttonComposite, SWT.PUSH);
		this.generateCsrButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.generateCsrButton.setText("Generate CSR...");
		this.generateCsrButton.setToolTipText("Generate a Certificate signing request for this PKCS#12 identity");
		this.generateCsrButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				if (X509Composite.this.currentP12Reader != null) {
					// The CSR is built from the first certificate and first key of the current
					// PKCS#12.
					GenerateCsrFromCertWizard wiz = new GenerateCsrFromCertWizard(
							X509Composite.this.currentP12Reader.getFirstCertificate(),
							X509Composite.this.currentP12Reader.getFirstSslKey());
					new BriritixWizardDialog(X509Composite.this.getShell(), wiz).open();
				}
			}
		});
		
		this.updateButton = new Button(buttonComposite, SWT.PUSH);
		this.updateButton.setText("Update...");
		this.updateButton.setToolTipText("Replace the certificate in this identity with a more recently issued certificate");
		this.updateButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.updateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				if (X509Composite.this.currentP12Reader != null) {
					// A null result means no certificate was replaced; otherwise the new reader
					// becomes current and keeps the same passphrase.
					PKCS12Reader newReader = X509GuiUtils.updateUserCertificate(
							X509Composite.this.currentP12Reader,
							X509Composite.this.currentP12Passphrase);
					if (newReader != null) {
						// If an update happened, refresh the UI:
						X509Composite.this.setNewP12File(newReader, X509Composite.this.currentP12Passphrase);
					}
				}
			}
		});
		
		// Finally, set up the initial state of the UI:
		this.reloadIdentity(p12FileAbs, pphrFileAbs);
	}
	
	/**
	 * Refreshes the GUI by reloading the identity, the trust anchors and the
	 * certificates from the config entry.
	 */
	public void refreshIdentityAndCerts() {
		// Reload all identities from the supplied ConfigEntry:
		this.reloadIdentity(
				D3MUtil.makeAbsolute(this.dsaDir, this.configEntry.getDsaStrongAuthP12file()),
				D3MUtil.makeAbsolute(this.dsaDir, this.configEntry.getDsaStrongAuthPPHRfile()));
		// Reload all trust anchors and embedded certificates from the
		// supplied ConfigEntry:
		List<SSLCertificate> fixedCerts = new ArrayList<SSLCertificate>();
		// Runs after reloadIdentity so that the trust anchor is taken from the freshly reloaded
		// identity rather than the previous one.
		SSLCertificate identityTrustAnchor = getTrustAnchor(this.currentP12Reader);
		if (identityTrustAnchor != null) {
			fixedCerts.add(identityTrustAnchor);
		}
		// The identity's own trust anchor is passed as a fixed certificate, next to the configured
		// trust anchor and certificate paths.
		this.refreshCerts(fixedCerts,
				this.configEntry.getDsaStrongAuthTrustAnchor(),
				this.configEntry.getDsaStrongAuthCertificate());
	}
	
	/**
	 * Remote: shows the non-decryptable icon and disables every button, leaving the identity text
	 * untouched. Local: reads the files into the original pair and makes it current.
	 */
	private void reloadIdentity(
			final String p12FileAbs,
			final String pphrFileAbs) {
		if (!this.isLocal) {
			// This is a readonly D3M, so no touching the identity:
			this.identityInfoImgLbl.setImage(D3MImages.p12NonDecryptIcon);
			for (Control btn : this.buttonComposite.getChildren()) {
				if (btn instanceof Button) {
					btn.setEnabled(false);
				}
			}
		} else {
			// Must run first: setNewP12File compares against the original pair that this call
			// fills in.
			String errorMsg = computeInitialP12Values(p12FileAbs, pphrFileAbs);
			this.setNewP12File(this.originalP12Reader, this.originalP12Passphrase);
			// The error styling is applied after setNewP12File because that call resets the error
			// colors and sets the icon, and would otherwise overwrite it.
			if (errorMsg != null) {
				this.identityInfoImgLbl.setImage(D3MImages.p12ErrorIcon);
				SWTUtil.showErrorColors(this.identityText, true, false);
				this.identityText.setToolTipText("The directory server's identity is currently mis-configured. Set a valid identity to enable X.509 strong authentication.\n" +
						"Error : \"" + errorMsg + "\"");
			}
		}
	}
	
	/**
	 * Reads the original PKCS#12 identity and its passphrase from the given
	 * files; returns an error message if the identity could not be read,
	 * otherwise <code>null</code>.
	 */
	private String computeInitialP12Values(
			final String p12FileAbs,
			final String pphrFileAbs) {
		String errorMsg = null;
		this.originalP12Reader=null;
		if (this.isLocal) {
			// This is the local directory, we can access the files:
			try {
				this.originalP12Reader = D3MUtil.readPKCS12(p12FileAbs, pphrFileAbs);
				
			} catch (IOException e) {
				// Both failure types produce only the exception message, which reloadIdentity puts
				// into the tooltip; the passphrase is still read afterwards.
				errorMsg = e.getMessage();
			} catch (CryptoException e) {
				errorMsg = e.getMessage();
			}
			this.originalP12Passphrase = null;
			if (pphrFileAbs != null) {
				// Read the passphrase as well:
				try {
					this.originalP12Passphrase = D3MUtil.readPPHRFromFile(pphrFileAbs);
				} catch (IOException e) {
					// A passphrase read failure is only logged and is not part of the returned
					// error message.
					this.logger.warning("couldn't read passphrase from "+pphrFileAbs + " : " + e);
					this.originalP12Passphrase = null;
				}
			}
		}
		return errorMsg;
	}

	/**
	 * Returns the live list, which is null when no identity is set.
	 */
	protected List<SSLCertificate> getIdentityTrustAnchors() {
		return currentIdentityTrustAnchors;
	}

	/**
	 * Updates the GUI with the supplied PKCS#12 file and passphrase. Does not
	 * modify the config entry.
	 * @param p12Reader The p12 that contains the new identity; may be
	 * <code>null</code> to indicate that the identity is being deleted. If this
	 * is non-null, the trust anchor tab is updated to contain ONLY this
	 * identity's trust anchor.
	 * @param p12passphrase The identity's decrypt passphrase; this may be
	 * <code>null</code>, even if <code>p12Reader != null</code>
	 */
	protected void setNewP12File(final PKCS12Reader p12Reader,
			final String p12passphrase) {
		// Check if the new identity is different from the original:
		this.identityLineHasChanges = isDifferentP12(
				p12Reader, p12passphrase,
				this.originalP12Reader, this.originalP12Passphrase);

		// The change flag is computed from the arguments before this point, so the order relative
		// to these assignments does not affect it.
		this.currentP12Reader = p12Reader;
		this.currentP12Passphrase = p12passphrase;
		if (this.currentP12Reader == null) {
			this.currentIdentityTrustAnchors=null;
		} else {
			// A reader without a findable anchor yields an empty list rather than null, so the
			// fixed certificates are cleared instead of left unset.
			this.currentIdentityTrustAnchors = new ArrayList<SSLCertificate>();
			SSLCertificate ta = getTrustAnchor(this.currentP12Reader);
			if (ta != null) {
				currentIdentityTrustAnchors.add(ta);
			}
		}
		// The trust anchors tab may not exist yet: during construction createIdentityTab, and thus
		// this method, runs before createTrustAnchorsTab.
		if (SWTUtil.isWidgetThere(this.trustAnchorsComposite)) {
			trustAnchorsComposite.setFixedCertificates(this.currentIdentityTrustAnchors);
		}
		// Warning text, background and error colors are cleared first, so styling from an earlier
		// identity or failed load does not remain.
		this.identityWarnLbl.setText("");
		this.identityWarnLbl.setBackground(null);
		SWTUtil.showErrorColors(identityText, false, false);
		if (this.currentP12Reader != null) {
			this.identityText.setText(this.currentP12Reader.getFirstCertificate().getSubjectDN());
			this.identityText.setToolTipText(this.currentP12Reader.getFirstCertificate().getSubjectDN());
			if (isX509IdentityAlsoTlsIdentity(this.currentP12Reader)) {
				this.identityWarnLbl.setText("This identity is also being used as a TLS identity");
				this.identityWarnLbl.setBackground(SWTUtil.colorFieldWarning);
			}
		} else {
			this.identityText.setText("<none>");
			this.identityText.setToolTipText("< No X.509 Identity >");
		}
		enableDisableButtons();
		this.identityInfoImgLbl.setImage(this.currentP12Reader == null? D3MImages.p12NonDecryptIcon : D3MImages.p12Icon);
		this.identityInfoLabel.setText(this.currentP12Reader == null? noIdentityInfoMsg : identityInfoMessage);
		// Re-layout is needed because the two info messages differ in length and line count.
		this.identityInfoLabel.getParent().layout();
		updateUI();
	}

	public PKCS12Reader getCurrentP12Reader() {
		return currentP12Reader;
	}
	
	public String getCurrentP12Passphrase() {
		return currentP12Passphrase;
	}
	
	/**
	 * Commit makes the current pair the new baseline, so later comparisons in setNewP12File see no
	 * change until another edit, and clears the pending TLS install choice.
	 */
	@Override
	public void changesCommittedToIdentities() {
		super.changesCommittedToIdentities();
		this.originalP12Passphrase=currentP12Passphrase;
		this.originalP12Reader=currentP12Reader;
		this.installForTls=null;
	}
	public Boolean shouldInstallForTls() {
		return this.installForTls;
	}
	
	/**
	 * Disables every button, then enables them by state: with no identity, Pick, Create, and
	 * Resume if pending identities exist; with an identity, View, Update, Generate CSR and Remove.
	 * The pending list is re-read from disk on each call.
	 */
	private void enableDisableButtons() {
		for (Control btn : this.buttonComposite.getChildren()) {
			if (btn instanceof Button) {
				btn.setEnabled(false);
			}
		}
		
		this.selectButton.setEnabled(this.currentP12Reader == null);
		this.createButton.setEnabled(this.currentP12Reader == null);
		boolean pendingIDs = D3MUtil.getPendingIDsForDsa(this.dsaDir.getAbsolutePath(), false).size() > 0;
		this.resumeButton.setEnabled(this.currentP12Reader == null && pendingIDs);

		this.viewButton.setEnabled(this.currentP12Reader != null);
		this.updateButton.setEnabled(this.currentP12Reader != null);
		this.generateCsrButton.setEnabled(this.currentP12Reader != null);
		this.removeButton.setEnabled(this.currentP12Reader != null);
	}
}
