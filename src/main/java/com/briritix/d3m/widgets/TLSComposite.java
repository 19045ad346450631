/*
 * Builds the TLS tab group of a directory server configuration editor. It lets the user manage one
 * PKCS#12 identity per supported key type, set client-certificate verification and identity trust,
 * and optionally enable the SASL EXTERNAL mechanism. Identities are loaded from the TLS directory
 * into identityMap, which tracks a committed (old) and pending (new) PKCS#12 and passphrase per
 * key type. The list browser, its buttons and the trust-anchor list are rebuilt from that map
 * through setIdentityValues and populateIdentitiesOnBrowser. Callers read pending values through
 * the getters and call changesCommittedToIdentities after saving, so that later change checks
 * compare against the saved state.
 */
package com.briritix.d3m.widgets;

import com.briritix.asn.BitString;
import com.briritix.asn.modules.DSE.TLSSupportFlags;
import com.briritix.asn.modules.DSE.TLSVerifyClient;
import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES;
import com.briritix.crypto.x509.CryptoUtils.TLS_VERIFY_CLIENT;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.wizard.identity.CreateDsaIdentityWizard;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.ListBrowser.ToolTipProvider;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.X509GuiUtils;
import com.briritix.x509gui.dialogs.ShowCertWithKeyObjectDialog;
import com.briritix.x509gui.dialogs.ShowX509IdentitiesDialog;
import com.briritix.x509gui.wizards.GenerateCsrFromCertWizard;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabItem;

public class TLSComposite extends SecurityAttrBaseComposite {

	private static final String tlsIdentityInfoMsg = "The directory server can have one identity for each of the supported key types (RSA, DSA and ECDSA) which is stored in a passphrase-protected PKCS#12 file containing its certificate";

	/**
	 * Holds one key type's identity as an old/new pair. The constructor and reset make the pair
	 * equal, setNewP12Values changes only the new half, and isThereChange compares the two halves.
	 */
	private static class Identity {
		BRIRITIX_SUPPORTED_KEY_TYPES keyType;
		PKCS12Reader oldP12;
		String oldPassphrase;
		PKCS12Reader newP12;
		String newPassphrase;
		/**
		 * Set when a PKCS#12 file exists on disk but could not be loaded; such entries are still
		 * listed so the user can see the misconfiguration.
		 */
		boolean isError;

		public Identity(BRIRITIX_SUPPORTED_KEY_TYPES keyType, PKCS12Reader newP12, String newPassphrase) {
			super();
			this.keyType = keyType;
			this.newP12 = newP12;
			this.newPassphrase = newPassphrase;
			// Starting old equal to new means a freshly loaded identity reports no change until
			// setNewP12Values is called.
			this.oldP12 = this.newP12; 
			this.oldPassphrase = this.newPassphrase;
		}

		public void setError(boolean isError) {
			this.isError = isError;
		}

		public void setNewP12Values(PKCS12Reader newP12, String newPassphrase) {
			this.newP12 = newP12;
			this.newPassphrase = newPassphrase;
		}

		/**
		 * Called once changes are saved, so the pending values become the new baseline for
		 * isThereChange.
		 */
		public void reset() {
			this.oldP12 = this.newP12; 
			this.oldPassphrase = this.newPassphrase; 
		}

		public boolean isThereChange() {
			return TLSComposite.isDifferentP12(this.oldP12, this.oldPassphrase, this.newP12, this.newPassphrase);
		}

		@Override
		public String toString() {
			if (this.newP12 != null) {
				return this.newP12.getBasicInformation() + " (" + this.keyType.name() + ")";
			}
			return "<No PKCS#12>";
		}

	}

	/**
	 * An EnumMap iterates in enum declaration order, so the browser rows and trust anchors come
	 * out in key-type order. After reloadIdentities it has an entry for every key type, even those
	 * with no PKCS#12.
	 */
	private Map<BRIRITIX_SUPPORTED_KEY_TYPES, Identity> identityMap = new EnumMap<BRIRITIX_SUPPORTED_KEY_TYPES, Identity>(BRIRITIX_SUPPORTED_KEY_TYPES.class);

	private TLSAttributesComposite tlsAttrsComposite;
	private File tlsDir;
	/**
	 * Null when the configuration has no value; isTlsVerifyClientSetToNone treats null the same as
	 * bit 0 being clear.
	 */
	private TLSVerifyClient tlsVerifyClientAsn = null;
	/**
	 * Null until the configuration supplies a value or the user picks from trustIdCombo; only
	 * Boolean.TRUE suppresses identity trust anchors.
	 */
	private Boolean dontTrustId;
	private Combo trustIdCombo;
	private Combo tlsVerifyClientCombo;
	private ListBrowser<TLSComposite.Identity> identityBrowser;
	private Composite buttonComposite;
	private Button selectButton;
	private Button createButton;
	private Button resumeButton;
	private Button removeButton;
	private Button viewButton;
	private Button updateButton;
	/**
	 * Recomputed by setResumeButtonBasedOnPendingIds and handed to the create wizard when the
	 * Create button is pressed.
	 */
	private List<BRIRITIX_SUPPORTED_KEY_TYPES> identitiesThatNeedCreation = new ArrayList<BRIRITIX_SUPPORTED_KEY_TYPES>();
	private VLabel identityInfoTopLabel;
	private Button generateCsrButton;
	protected boolean installForX509 = false;
	private BRIRITIX_SUPPORTED_KEY_TYPES keyTypeToInstallForX509;
	private Button saslExternalCheckbox = null;
	/**
	 * Null whenever EXTERNAL is already among the enabled SASL mechanisms, because
	 * createSASLExternalTab then creates no tab.
	 */
	private TabItem saslTabItem = null;

	public TLSComposite(Composite parent, File dsaDir, ConfigEntry configEntry, boolean isLocal) {
		super(parent, SWT.NONE, dsaDir, configEntry, isLocal, true);
		// createIdentityTab is called before the other tabs because it loads the identities, and
		// the trust-anchor tab below is seeded from computeTrustAnchors, which reads them.
		tlsDir = getTlsDir(configEntry.getTlsKeyInfoPaths());
		createIdentityTab();
		// Add the SASL dummy tab
		saslTabItem = createSASLExternalTab();
		{
			TabItem tlsAttrItem = new TabItem(folder, SWT.NONE);
			tlsAttrItem.setText("Attributes");
			Composite parentComposite = SWTUtil.createCompositeWithBothScrollBars(folder, 1, SWT.NONE);
			tlsAttrsComposite = new TLSAttributesComposite(parentComposite, SWT.NONE, configEntry);
			tlsAttrsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			tlsAttrItem.setControl(parentComposite.getParent());
		}

		// dontTrustId has been read from the configuration inside createIdentityTab by this point,
		// so computeTrustAnchors honours it. Remote entries pass no configured anchors.
		createTrustAnchorsTab(computeTrustAnchors(), isLocal ? configEntry.getTlsTrustAnchor() : null);
		createOtherCertsTab(isLocal ? configEntry.getTlsOtherCertificates() : null);
		Integer tlsLDAPport = configEntry.getTlsLDAPport();
		Boolean tlsCheckCRLs = configEntry.getTlsCheckCRLs();
		createLdapServerTab(configEntry.getTlsLDAPhost(), tlsLDAPport, tlsCheckCRLs);
		populateIdentitiesOnBrowser();
		// For a remote entry populateIdentitiesOnBrowser adds nothing, so the browser is empty and
		// every identity button and combo is disabled here.
		if (!isLocal) {
			for (Control control : buttonComposite.getChildren()) {
				if (control instanceof Button) {
					control.setEnabled(false);
				}
			}
			this.tlsVerifyClientCombo.setEnabled(false);
			this.trustIdCombo.setEnabled(false);
			enableDisableCertificateControls(true);
		}

		// When the entry is remote the browser holds no rows, so the identity count is zero and
		// this call leaves trustIdCombo disabled.
		enableControlsBasedOnTlsClientAuthOption();
	}

	/**
	 * Returns null when identities are explicitly not trusted. Otherwise it collects the anchor
	 * that getTrustAnchor derives from each key type's pending PKCS#12, skipping key types that
	 * yield none.
	 */
	private List<SSLCertificate> computeTrustAnchors() {
		if (Boolean.TRUE.equals(this.dontTrustId)) {
			return null;
		}
		List<SSLCertificate> idTrustAnchor = new ArrayList<SSLCertificate>();
		for (BRIRITIX_SUPPORTED_KEY_TYPES keyType : BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
			SSLCertificate trustAnchor = getTrustAnchor(getP12Reader(keyType));
			if (trustAnchor != null) {
				idTrustAnchor.add(trustAnchor);
			}
		}
		return idTrustAnchor;
	}

	/**
	 * For each key type it reads <tlsDir>/<keytype in lower case>.p12 together with its passphrase
	 * file. For example, key type RSA gives rsa.p12 and rsa.p12.pphr.
	 */
	private void reloadIdentities() {
		for (BRIRITIX_SUPPORTED_KEY_TYPES keyType : BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
			File pkcs12FilePath = new File(tlsDir, keyType.name().toLowerCase() + ".p12");
			String pphrPath = pkcs12FilePath.getAbsolutePath() + ".pphr";
			PKCS12Reader p12 = null;
			String pphr = null;
            // A missing or unreadable passphrase or PKCS#12 file leaves p12 null, and that key
            // type then has an identity with no PKCS#12. Only a KeyStoreException aborts the
            // reload.
            try {
                pphr = D3MUtil.readPPHRFromFile(pphrPath);
                p12 = new PKCS12Reader(pkcs12FilePath.getAbsolutePath(), pphr);
            } catch (IOException e) {
            } catch (CertificateException e) {
            } catch (KeyStoreException e) {
                throw logger.unexpected(e);
            }
            Identity item = new Identity(keyType, p12, pphr);
            // The error flag needs a file that exists but failed to load; a file that is simply
            // absent means no identity is configured.
            if (isLocal && pkcs12FilePath.exists() && p12 == null) {
            	item.setError(true);
            }
            this.identityMap.put(keyType, item);
		}
		populateIdentitiesOnBrowser();
	}

	/**
	 * Re-reads the identity files and then refreshes the certificate tabs, because the trust
	 * anchors depend on the reloaded identities.
	 */
	public void refreshIdentitiesAndCerts () {
		reloadIdentities();
		refreshCerts(computeTrustAnchors(), configEntry.getTlsTrustAnchor(), configEntry.getTlsOtherCertificates());
	}

	private void createIdentityTab() {
		TabItem identityTab = new TabItem(folder, SWT.NONE);
		identityTab.setText("Identities");

		Composite identityComposite = SWTUtil.createCompositeWithScrollBars(folder, 1);

        identityTab.setControl(identityComposite.getParent());
        
		identityInfoTopLabel = Widgets.createLabel(identityComposite, tlsIdentityInfoMsg);

		final Label idInfoLbl = new VLabel(identityComposite, SWT.WRAP);
		idInfoLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Composite mainComposite = new Composite(identityComposite, SWT.BORDER);
		GridLayout layout = new GridLayout(2, false);
		mainComposite.setLayout(layout);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		mainComposite.setLayoutData(gridData);
		
		// Two columns with widths 70 and 30: column 0 holds the certificate subject and icon,
		// column 1 holds the key type.
		this.identityBrowser = new ListBrowser<TLSComposite.Identity>(mainComposite, SWT.NONE, new int[]{70, 30}, new String[]{"Identity", "Key Type" });
		this.identityBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.identityBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<Identity>() {

			@Override
			public Image getImage(Identity identity, int index) {
				// Only column 0 gets an icon. A certificate whose public key algorithm differs
				// from the slot's key type, or an entry that failed to load, gets the error icon.
				if (index != 0){
					return null;
				}
				if (identity.newP12 != null) {
					if (!identity.newP12.getFirstCertificate().getPublicKeyAlgo().equalsIgnoreCase(identity.keyType.name())) {
						return D3MImages.p12ErrorIcon;
					}
					return D3MImages.p12Icon;
				} else if (identity.isError) {
					return D3MImages.p12ErrorIcon;
				}
				return null;
			}

			@Override
			public String getText(Identity identity, int column) {
				// Entries listed without a PKCS#12 are always error entries, since
				// populateIdentitiesOnBrowser adds only loaded or failed identities. Any column
				// other than 0 and 1 shows "<None>".
				if (column == 0) {
					if (identity.newP12 != null) {
						return identity.newP12.getFirstCertificate().getSubjectDN();
					} else if (identity.isError) {
						return  "< mis-configured " + identity.keyType + " identity>"; 
					}
					return null;
				} else if (column == 1 ) {
					return identity.keyType.name();
				}
				return "<None>";
			}
		});

		this.identityBrowser.setToolTipProvider(new ToolTipProvider<Identity>() {

			@Override
			public String getToolTip(Identity identity) {
				String tip = "TLS Identity for negotiating cipher suites for \"" + identity.keyType + "\" key type";
				// A listed entry with no PKCS#12 can only be a failed load, so the else branch
				// gives the misconfiguration tip.
				if (identity.newP12 != null) {
					String publicKeyAlgo = identity.newP12.getFirstCertificate().getPublicKeyAlgo();
					if (!publicKeyAlgo.equalsIgnoreCase(identity.keyType.name())) {
						tip = "Identity's key algorithm (" + publicKeyAlgo + ") " + 
								"does not match the Identity Type (" + identity.keyType + ")";
					}
				} else {
					tip = "TLS identity for " + identity.keyType + " based ciphers is mis-configured. " + 
							"Create or pick a valid TLS identity to setup a TLS identity with \"" + identity.keyType + "\" key type."; 
				}	
				return tip;
			}
		});
		this.identityBrowser.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The button states and the warning label both depend on the current selection, so
				// each selection change refreshes them. The label is cleared first so an old
				// warning does not linger.
				enableDisableButtonsForIdentity();
				Identity identity = identityBrowser.getSelected();
				idInfoLbl.setText("");
				idInfoLbl.setBackground(null);
				if (identity != null && identity.newP12 != null) {
					String publicKeyAlgo = identity.newP12.getFirstCertificate().getPublicKeyAlgo();
					String warningMsg = "";
					if (!publicKeyAlgo.equalsIgnoreCase(identity.keyType.name())) {
						warningMsg = "Identity's key algorithm (" + publicKeyAlgo + ") does not match the Identity Type (" + identity.keyType + "). ";
					}				
					
					// Both warnings can apply at once, in which case the key-mismatch text comes
					// first and the X.509 note is appended after it.
					if (isTlsIdentityAlsoX509Identity(identity.keyType)) {
						warningMsg += "The selected identity is also being used as the directory server's X.509 identity";
					}
					
					if (BriritixUtil.hasNonWhiteSpaceContents(warningMsg)) {
						idInfoLbl.setBackground(SWTUtil.colorFieldWarning);
						idInfoLbl.setText(warningMsg);							
					}
				} 

				// Re-lays out the parent because the wrapping label changes height when its text
				// appears or clears.
				idInfoLbl.getParent().layout();
			}
		});
		this.identityBrowser.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				Identity identity = TLSComposite.this.identityBrowser.getSelected();
				PKCS12Reader p12Reader = identity.newP12;
				if (p12Reader != null) {
					new ShowCertWithKeyObjectDialog(getShell(), p12Reader).open();
				}
			}
		});

		buttonComposite = new Composite(mainComposite, SWT.NONE);
		buttonComposite.setLayout(new GridLayout());
		
		GridData gridDataButtonComp = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gridDataButtonComp);
		
		createButton = new Button(buttonComposite, SWT.PUSH);
		createButton.setText("Create...");
		createButton.setToolTipText("Start a wizard to create a new TLS identity for the directory server");
		createButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Passes identitiesThatNeedCreation, which lists only key types that have neither
				// a loaded identity nor a pending request, so the wizard offers only those.
				final CreateDsaIdentityWizard createDsaIdentityWizard = new CreateDsaIdentityWizard(
						configEntry.getBriritixDirectorySession(),
						identitiesThatNeedCreation, true /* It is a TLS Wizard*/, 
						D3MUtil.determineInstalledIdentities(false, configEntry.getBriritixDirectorySession()));
				BriritixWizardDialog dialog = new BriritixWizardDialog(getShell(), createDsaIdentityWizard) {
					@Override
					protected Point getInitialSize() {
						// Fixes the dialog's initial size at 92 by 36 characters, converted to
						// pixels for the current font.
						int defaultWidth = this.convertWidthInCharsToPixels(92);
						int defaultHeight = this.convertHeightInCharsToPixels(36);
						return getShell().computeSize(defaultWidth, defaultHeight);
					}
				};
				if (dialog.open() != Window.CANCEL) {
					if (createDsaIdentityWizard.isEnableSaslExternalSelected()) {
						// Prepends EXTERNAL to the mechanism list captured when the editor opened,
						// rather than to the current configured list.
						configEntry.setSASLAvailableMechanisms("EXTERNAL " + originalMechList);
					}
					PKCS12Reader pkcs12Reader = createDsaIdentityWizard.getGeneratedP12Reader();
					actionWhenThereIsNewIdentity(pkcs12Reader, createDsaIdentityWizard.getGeneratedP12Passphrase());
					// Records whether the wizard asked for the new identity to also serve as the
					// X.509 identity. The key type comes from the new key's algorithm so
					// keyTypeToInstallForX509 can report it.
					installForX509 = createDsaIdentityWizard.isAlternateInstallOptionSelected();
					if (pkcs12Reader != null && installForX509)  {
						keyTypeToInstallForX509 = BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(pkcs12Reader.getFirstSslKey().getAlgorithm());
					}
					// A null reader after a completed wizard means no PKCS#12 was produced, so a
					// pending identity may now exist and the Resume and Create states must be
					// recomputed.
					if (pkcs12Reader == null) {
						// We have to drop down the number of identities that can be created given we might have pending identities
						setResumeButtonBasedOnPendingIds();
					}
				}
			}
		});

		resumeButton = new Button(buttonComposite, SWT.PUSH);
		resumeButton.setText("Resume...");
		resumeButton.setToolTipText("Resume TLS identity creation from one of the deferred identities");
		resumeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		resumeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Offers the pending identities found on disk under the server directory instead
				// of a list of key types.
				final CreateDsaIdentityWizard createDsaIdentityWizard = new CreateDsaIdentityWizard(configEntry.getBriritixDirectorySession(),
						D3MUtil.getPendingIDsForDsa(dsaDir.getAbsolutePath(), true), 
						true /* It is TLS Wizard*/, 
						D3MUtil.determineInstalledIdentities(false, configEntry.getBriritixDirectorySession()));
				BriritixWizardDialog dialog = new BriritixWizardDialog(getShell(), createDsaIdentityWizard);
				if (dialog.open() != Window.CANCEL) {
					// If ok, add item to list (if it does not exist).
					PKCS12Reader pkcs12Reader = createDsaIdentityWizard.getGeneratedP12Reader();
					if (createDsaIdentityWizard.isEnableSaslExternalSelected()) {
						configEntry.setSASLAvailableMechanisms("EXTERNAL " + originalMechList);
					}
					actionWhenThereIsNewIdentity(pkcs12Reader, createDsaIdentityWizard.getGeneratedP12Passphrase());
					installForX509 = createDsaIdentityWizard.isAlternateInstallOptionSelected();
					if (pkcs12Reader != null && installForX509)  {
						keyTypeToInstallForX509 = BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(pkcs12Reader.getFirstSslKey().getAlgorithm());
					}
				} else {
					// We have to drop down the number of identities that can be created given we might have pending identities
					setResumeButtonBasedOnPendingIds();
				}
			}
		});

		selectButton = new Button(buttonComposite, SWT.PUSH);
		selectButton.setText("Pick...");
		selectButton.setToolTipText("Set a TLS identity for the directory server by selecting a PKCS#12 file from the file system");
		selectButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Lists candidate identities from the server's x509 subdirectory and uses the
				// passphrase provider to decrypt them.
				File x509Dir = new File(dsaDir, "x509");
				ShowX509IdentitiesDialog showX509IdentitiesDialog = new ShowX509IdentitiesDialog(getShell(), 
					x509Dir.getAbsolutePath(), D3MUtil.getPasswordproviderFromPphrFile(), false, true, false, false);
               if (showX509IdentitiesDialog.open() != Window.CANCEL) {
					// If ok, add item to list (if it does not exist).
					CertWithKeyObject cert = showX509IdentitiesDialog.getSelectedItem();
					// Any selection other than a PKCS#12 reader is treated as an unexpected state
					// and raises a RuntimeException.
					if (cert instanceof PKCS12Reader) {
						PKCS12Reader pkcs12Reader = (PKCS12Reader) cert;
						actionWhenThereIsNewIdentity(pkcs12Reader, showX509IdentitiesDialog.getDecryptPassphrase());
					} else {
						throw new RuntimeException("Shouldn't ever get non-PKCS#12 here");
					}
                }
			}
		});
		removeButton = new Button(buttonComposite, SWT.PUSH);
		removeButton.setText("Remove...");
		removeButton.setToolTipText("Remove the selected TLS identity for the directory server");
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The Remove button is enabled only while an entry is selected, so getSelected is
				// non-null here.
				BRIRITIX_SUPPORTED_KEY_TYPES keyType = TLSComposite.this.identityBrowser.getSelected().keyType;
				String msg = "This will disable TLS (" + keyType + ") connections for the directory server.";
				if (isTlsIdentityAlsoX509Identity(keyType)) {
					msg = msg + " Note that this identity will still be used for X.509 strong authentication.";
				}
				if (MessageDialog.openConfirm(getShell(), 
						"Confirm Remove TLS/" + keyType + "identity", 
						msg + "\n" +
						"Are you sure you want to remove the TLS \"" + keyType + "\" identity ?")) {
					// Clearing both values makes the identity differ from its saved state and
					// removes its row, because a null PKCS#12 with the error flag cleared is no
					// longer listed.
					setIdentityValues(keyType, null, null);
				}
			}
		});
		viewButton = new Button(buttonComposite, SWT.PUSH);
		viewButton.setText("View");
		viewButton.setToolTipText("View the selected TLS identity for the directory server");
		viewButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		viewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Identity identity = TLSComposite.this.identityBrowser.getSelected();
				PKCS12Reader p12Reader = identity.newP12;
				if (p12Reader != null) {
					new ShowCertWithKeyObjectDialog(getShell(), p12Reader).open();
				}
			}
		});
		generateCsrButton = new Button(buttonComposite, SWT.PUSH);
		generateCsrButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		generateCsrButton.setText("Generate CSR...");
		generateCsrButton.setToolTipText("Generate a Certificate signing request for this PKCS#12 identity");
		generateCsrButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Identity identity = TLSComposite.this.identityBrowser.getSelected();
				PKCS12Reader p12Reader = identity.newP12;
				if (p12Reader != null) {
					GenerateCsrFromCertWizard wizard = new GenerateCsrFromCertWizard(p12Reader.getFirstCertificate(), p12Reader.getFirstSslKey());
					BriritixWizardDialog dialog = new BriritixWizardDialog(getShell(), wizard);
					dialog.open();
				}
			}
		});
		updateButton = new Button(buttonComposite, SWT.PUSH);
		updateButton.setText("Update...");
		updateButton.setToolTipText("Replace the certificate in this identity with a more recently issued certificate");
		updateButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		updateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Identity identity = TLSComposite.this.identityBrowser.getSelected();
				PKCS12Reader p12Reader = identity.newP12;
				if (p12Reader != null) {
					// A null result means no replacement was produced, and the identity is left
					// unchanged. Otherwise the updated PKCS#12 keeps the existing passphrase.
					PKCS12Reader newPkcs12Reader = X509GuiUtils.updateUserCertificate(p12Reader, identity.newPassphrase);
					if (newPkcs12Reader == null) {
						return;
					}
					setIdentityValues(identity.keyType, newPkcs12Reader, identity.newPassphrase);
				}
			}
		});
		// The combos must exist before reloadIdentities, because populateIdentitiesOnBrowser
		// enables and disables them.
		createTlsAttr(identityComposite);
		reloadIdentities();
	}

	/**
	 * Disables every button first and then enables each one by its own rule, so a button that no
	 * rule enables stays off. Pick is allowed while some key type has no valid identity; for
	 * example, with three key types and two loaded identities it stays enabled.
	 */
	private void enableDisableButtonsForIdentity() {
		Identity identity = this.identityBrowser.getSelected();
		PKCS12Reader p12  = null;
		if (identity != null) {
			p12 = identity.newP12;
		}

		for (Control control : buttonComposite.getChildren()) {
			if (control instanceof Button) {
				control.setEnabled(false);
			}
		}

		this.selectButton.setEnabled(getNumberOfValidIdentities() < BRIRITIX_SUPPORTED_KEY_TYPES.values().length);
		setResumeButtonBasedOnPendingIds();

		viewButton.setEnabled(p12 != null);
		updateButton.setEnabled(p12 != null);
		generateCsrButton.setEnabled(p12 != null);
		removeButton.setEnabled(identity != null);
	}

	/**
	 * Counts browser rows, not identityMap entries. Rows that are listed only because they failed
	 * to load have no PKCS#12 and are not counted, and a remote entry always yields zero.
	 */
	private int getNumberOfValidIdentities() {
		int numIds = 0; 
		for (Identity identity : this.identityBrowser) {
			if (identity.newP12 != null) {
				numIds++;
			}
		}
		return numIds;
	}

	/**
	 * Central point for any identity change. It updates one slot, recomputes the shared change
	 * flag over all slots, rebuilds the list and trust anchors, and notifies through updateUI.
	 */
	private void setIdentityValues(BRIRITIX_SUPPORTED_KEY_TYPES keyType, PKCS12Reader p12Reader, String passphrase) {
		// A null key type is reported to the user and nothing changes.
		if (keyType == null) {
			MessageDialog.openInformation(getShell(), "Unsupported Key", "The Key type is not supported");
			return;
		}
		
        Identity item = this.identityMap.get(keyType);
		// Any new value, including removal, clears an earlier load error.
		item.setError(false);
        item.setNewP12Values(p12Reader, passphrase);

        // recompute whether any identity has changed
		identityLineHasChanges = false;
		for (BRIRITIX_SUPPORTED_KEY_TYPES itemKeyType : this.identityMap.keySet()) {
			if (this.identityMap.get(itemKeyType).isThereChange()) {
                // there is at least one identity that changed
                identityLineHasChanges = true;
			}
        }

		populateIdentitiesOnBrowser();
		this.trustAnchorsComposite.setFixedCertificates(computeTrustAnchors());
		updateUI();
	}

	/**
	 * Does nothing for remote entries, so their browser stays empty. The client-verification combo
	 * needs at least one valid identity, and the trust combo additionally needs bit 0 of the
	 * verify-client value to be clear.
	 */
	private void populateIdentitiesOnBrowser() {
		if (!isLocal) {
			return;
		}
		this.identityBrowser.clearAll();
		for (Identity item : this.identityMap.values()) {
        	if (item.newP12 != null || item.isError) {
				this.identityBrowser.addItem(item);
        	}
		}
		this.identityInfoTopLabel.setText(getNumberOfValidIdentities() == 0 ? 
				"No identities have been configured for TLS, so any connections that require non-anonymous ciphers will be rejected" :
				tlsIdentityInfoMsg);
		enableDisableButtonsForIdentity();
		boolean isAtLeastOneIdentity = getNumberOfValidIdentities() > 0;
		this.tlsVerifyClientCombo.setEnabled(isAtLeastOneIdentity);
		boolean tlsVerifyClient = isTlsVerifyClientSetToNone();
		this.trustIdCombo.setEnabled(isAtLeastOneIdentity && tlsVerifyClient);
	}

	/**
	 * True when no value is set or bit 0 of its bit string is clear.
	 */
	private boolean isTlsVerifyClientSetToNone() {
		return this.tlsVerifyClientAsn == null || !this.tlsVerifyClientAsn.getValue().getBit(0);
	}

	private void createTlsAttr(Composite parent) {
		Composite clientAuthComposite = new Composite(parent, SWT.NONE);
		clientAuthComposite.setLayout(new GridLayout(2, false));
		Widgets.createLeftLabel(clientAuthComposite, "TLS Client Authentication"); //$NON-NLS-1$

		this.tlsVerifyClientCombo = new Combo(clientAuthComposite, SWT.READ_ONLY);
		this.tlsVerifyClientCombo.setToolTipText("Mechanism to authenticate clients using certificates installed on the clients");
		// Items are added in enum order, so a combo index equals the TLS_VERIFY_CLIENT ordinal.
		// The selection listener relies on this mapping.
		for (TLS_VERIFY_CLIENT item : TLS_VERIFY_CLIENT.values()) {
			this.tlsVerifyClientCombo.add(item.name());
		}
		this.tlsVerifyClientAsn = configEntry.getTlsVerifyClient();
		if (this.tlsVerifyClientAsn != null) {
			// Selects the first enum entry whose bit is set in the configured value. If no bit
			// matches, nothing is selected.
			for (TLS_VERIFY_CLIENT item : TLS_VERIFY_CLIENT.values()) {
				if (this.tlsVerifyClientAsn.getValue().getBit(item.getValue())) {
					this.tlsVerifyClientCombo.select(item.ordinal());
					this.tlsVerifyClientCombo.setToolTipText(item.getDescription());
					break;
				}
			}
		} else {
			// optional is the default
			this.tlsVerifyClientCombo.select(TLS_VERIFY_CLIENT.optional.ordinal());
		}
		this.tlsVerifyClientCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Replaces the value with a new bit string that has only the chosen option's bit
				// set, so earlier bits are not carried over.
				TLS_VERIFY_CLIENT client = TLS_VERIFY_CLIENT.values()[tlsVerifyClientCombo.getSelectionIndex()];
				tlsVerifyClientCombo.setToolTipText(client.getDescription());
				tlsVerifyClientAsn = new TLSVerifyClient(new BitString());
				tlsVerifyClientAsn.value.setBit(client.getValue());
				enableControlsBasedOnTlsClientAuthOption();
				updateUI();
			}
		});
		VLabel trustLabel = new VLabel(clientAuthComposite, SWT.NONE);
		trustLabel.setText("Trust CA certificates in identities");
		this.trustIdCombo = new Combo(clientAuthComposite, SWT.READ_ONLY);
		this.trustIdCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.trustIdCombo.setToolTipText("whether the certificates in the identities should be trusted or not");
		// As with the verify-client combo, indices follow BOOLEAN_OPTIONS ordinals. The combo asks
		// whether to trust identities while the field stores the opposite, dontTrustId.
		for (BOOLEAN_OPTIONS val : BOOLEAN_OPTIONS.values()) {
			trustIdCombo.add(val.name());
		}
		this.dontTrustId = configEntry.getTlsDontTrustIdentities();
		if (this.dontTrustId != null) {
			// A stored true ("don't trust") selects NO. When no value is stored, YES is shown but
			// dontTrustId stays null until the user changes the combo.
			trustIdCombo.select(this.dontTrustId ? BOOLEAN_OPTIONS.NO.ordinal() : BOOLEAN_OPTIONS.YES.ordinal());
			trustIdCombo.setToolTipText("top-level certificates inside identities will " + 
			(trustIdCombo.getSelectionIndex() == BOOLEAN_OPTIONS.NO.ordinal() ? "not " : "") + "be used as a trust anchor");
		} else {
			// YES is default
			trustIdCombo.select(BOOLEAN_OPTIONS.YES.ordinal());
		}
		trustIdCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Changing trust changes which identity certificates act as anchors, so the fixed
				// trust anchors are recomputed right away.
				dontTrustId = new Boolean(trustIdCombo.getSelectionIndex() == BOOLEAN_OPTIONS.NO.ordinal());
				trustIdCombo.setToolTipText("top-level certificates inside identities will " + 
						(trustIdCombo.getSelectionIndex() == BOOLEAN_OPTIONS.NO.ordinal() ? "not " : "") + "be used as a trust anchor");

				trustAnchorsComposite.setFixedCertificates(computeTrustAnchors());
				updateUI();
			}
		});
	}

	private TabItem createSASLExternalTab() {
		// If SASL EXTERNAL is already enabled, no need to show this dummy tab
		String[] allMechs = originalMechList.split(" ");
		for (String mech : allMechs) {
			if (mech.equalsIgnoreCase("EXTERNAL")) {
				return null;
			}
		}
 
		TabItem saslTab = new TabItem(folder, SWT.NONE);
		saslTab.setText("SASL");
		Composite parentComposite = SWTUtil.createCompositeWithScrollBars(folder, 1);
		Composite saslComposite = new Composite(parentComposite, SWT.NONE);
		saslComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout(1, true);
		saslComposite.setLayout(gridLayout);
		saslTab.setControl(parentComposite.getParent());

		Widgets.createLabel(saslComposite, "This page is being shown because the \"EXTERNAL\" SASL mechanism is not currently enabled.\n\n" + 
			"LDAP clients using startTLS often use SASL EXTERNAL to authenticate, and will be unable to do so unless the mechanism is enabled.\n\n" + 
			"You can manage which SASL mechanisms are enabled using the SASL configuration window, or you can use the checkbox below to add \"EXTERNAL\" to the current list of enabled SASL mechanisms.\n");
		saslExternalCheckbox = Widgets.createCheckButton(saslComposite, "Enable \"EXTERNAL\" SASL mechanism", false);
		saslExternalCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Toggling always rebuilds the list from originalMechList, so unchecking undoes
				// only the EXTERNAL prefix.
				if (saslExternalCheckbox.getSelection())
					configEntry.setSASLAvailableMechanisms("EXTERNAL " + originalMechList);
				else
					configEntry.setSASLAvailableMechanisms(originalMechList);
				updateUI();
			}
		});

		saslTab.setImage(D3MImages.warnIcon);
		return saslTab;
	}

	/**
	 * Certificate and LDAP server controls are enabled only when bit 0 of the verify-client value
	 * is set. The trust combo follows the opposite condition and also needs a valid identity.
	 */
	private void enableControlsBasedOnTlsClientAuthOption() {
		boolean isAtLeastOneIdentity = getNumberOfValidIdentities() > 0;
		boolean tlsVerifyClient = isTlsVerifyClientSetToNone();

		// We check for TlsVerifyClient != none
		enableDisableCertificateControls(!tlsVerifyClient);
		enableDisableLdapServerControls(!tlsVerifyClient);

		// And then we check for some identities
		this.trustIdCombo.setEnabled(isAtLeastOneIdentity && tlsVerifyClient);
	}

	public List<String> getTlsConfiguredCipherSuites() {
		return tlsAttrsComposite.getDsaCipherSuiteList(true);
	}

	public TLSSupportFlags getTlsSupportFlags() {
		return tlsAttrsComposite.getSupportFlags();
	}

	public String getTlsKeyInfoPaths() {
		return tlsAttrsComposite.getTlsKeyInfoPaths();
	}

	public String getTlsDhParams() {
		return tlsAttrsComposite.getTlsDhParamsPath();
	}

	public String getTlsRandomSeedPath() {
		return tlsAttrsComposite.getTlsRandomSeedPath();
	}

	public Integer getSessioncacheTimeout() {
		return tlsAttrsComposite.getSessioncacheTimeout();
	}

	public TLSVerifyClient getTlsVerifyClient() {
		return tlsVerifyClientAsn;
	}

	public Integer getTlsVerifyDepth() {
		return tlsAttrsComposite.getTlsVerifyDepth();
	}

	public Boolean isDontTrustIdentities() {
		return dontTrustId;
	}

	/**
	 * Each of these lookups returns false or null when the key type has no entry in identityMap.
	 */
	public boolean isIdentityChanged(BRIRITIX_SUPPORTED_KEY_TYPES keyType) {
		Identity identity = identityMap.get(keyType);
		if (identity != null ) {
			return identity.isThereChange();
		}
		return false;
	}

	public PKCS12Reader getP12Reader(BRIRITIX_SUPPORTED_KEY_TYPES keyType) {
		Identity identity = identityMap.get(keyType);
		if (identity != null ) {
			return identity.newP12;
		}
		return null;
	}

	public String getP12Passphrase(BRIRITIX_SUPPORTED_KEY_TYPES keyType) {
		Identity identity = identityMap.get(keyType);
		if (identity != null ) {
			return identity.newPassphrase;
		}
		return null;
	}

	@Override
	public void setListener(IChangeListener listener) {
		super.setListener(listener);
		tlsAttrsComposite.setListener(listener);
	}

	/**
	 * Resets every identity so the saved values become the baseline, and clears the pending X.509
	 * install request so it is not reported again.
	 */
	@Override
	public void changesCommittedToIdentities() {
		super.changesCommittedToIdentities();
		for (BRIRITIX_SUPPORTED_KEY_TYPES keyType : identityMap.keySet()) {
			Identity identity = identityMap.get(keyType);
			identity.reset();
		}
		installForX509 = false;
		keyTypeToInstallForX509 = null;
	}

	/**
	 * Takes the key type from the certificate's public key algorithm. A null reader or an
	 * unsupported algorithm is ignored without any message.
	 */
	private void actionWhenThereIsNewIdentity(PKCS12Reader p12Reader, String pphrase) {
		if (p12Reader != null) {
			BRIRITIX_SUPPORTED_KEY_TYPES keyType = BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(p12Reader.getFirstCertificate().getPublicKeyAlgo());
			if (keyType != null) {
				Identity existingIdentity = identityMap.get(keyType);
				// Overwriting a loaded identity needs confirmation, and the dialog mentions when
				// that identity also serves X.509.
				if (existingIdentity != null && existingIdentity.newP12 != null) {
					String msg = "A TLS identity for \"" + keyType + "\" already exists";
					if (isTlsIdentityAlsoX509Identity(keyType)) {
						msg = msg + " and is also being used as the directory server's X.509 Identity";
					}
					if (!MessageDialog.openQuestion(
							getShell(),
							"Overwrite Identity", 
							msg +".\n\n" +
							"Do you want to overwrite it with the new identity ?")) {
						return;
					}
				} 
				setIdentityValues(keyType, p12Reader, pphrase);
			}	
		}
	}

	/**
	 * Reads the pending identities from disk on each call. Resume needs at least one free slot and
	 * at least one pending identity.
	 */
	private void setResumeButtonBasedOnPendingIds() {
		boolean numTlsIdentitiesReached = getNumberOfValidIdentities() == BRIRITIX_SUPPORTED_KEY_TYPES.values().length;
		List<PendingIdentity> pendingIdentities = D3MUtil.getPendingIDsForDsa(dsaDir.getAbsolutePath(), true);
		boolean pendingIdentitiesExist = pendingIdentities.size() > 0;
		this.resumeButton.setEnabled(!numTlsIdentitiesReached && pendingIdentitiesExist);
		this.identitiesThatNeedCreation.clear();
		// A key type needs creation only if it has no loaded PKCS#12 and no pending identity whose
		// key algorithm matches its name, ignoring case. For example, with RSA loaded, DSA pending
		// and ECDSA absent, the list becomes [ECDSA] and Create stays enabled.
		for (BRIRITIX_SUPPORTED_KEY_TYPES keyType : BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
			Identity id = identityMap.get(keyType);
			if (id == null || id.newP12 == null) {
				boolean thereIsPending = false;
				for (PendingIdentity pending : pendingIdentities) {
					if (pending.getKey().getAlgorithm().equalsIgnoreCase(keyType.name())) {
						thereIsPending = true;
						break;
					}
				}
				if (!thereIsPending) {
					identitiesThatNeedCreation.add(keyType);
				}
			}
		}
		this.createButton.setEnabled(identitiesThatNeedCreation.size() > 0);
	}

	/**
	 * Returns a key type only while an install was requested and a type was recorded. Otherwise it
	 * returns null.
	 */
	public BRIRITIX_SUPPORTED_KEY_TYPES keyTypeToInstallForX509() {
		if (installForX509 && keyTypeToInstallForX509 != null) {
			return keyTypeToInstallForX509;
		}
		return null;
	}
	
	@Override
	public void configEntryCommitted() {
		super.configEntryCommitted();
		// Deferred with asyncExec so the tab is rebuilt on the UI thread after the current event
		// completes. The old SASL tab is disposed and createSASLExternalTab is run again, which
		// leaves saslTabItem null when EXTERNAL is now enabled.
		Display.getDefault().asyncExec( new Runnable () {
			@Override
			public void run() {
				if (SWTUtil.isWidgetThere(saslTabItem)) {
					saslTabItem.dispose();
					saslTabItem = null;
				}
				// Add the SASL dummy tab
				saslTabItem = createSASLExternalTab();
				folder.layout();
			}
		});
	}
}
