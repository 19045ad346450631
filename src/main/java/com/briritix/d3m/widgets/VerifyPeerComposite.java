/*
 * Shows this directory server's certificate and a peer server's certificate side by side, and
 * checks each one against the other server's trust anchors, extra certificates and CRL setting.
 * refreshThisDsaCert and setPeerDsaDn load the two certificates from directory sessions, then
 * refresh the buttons, the stored status and the caption. The verify button runs
 * verifyCertificates, which builds a CertificateVerifyContents for each server's config entry and
 * runs both checks in a BackgroundTask. The outcome and a timestamp go into user Preferences under
 * a key made from both DSA DNs, and updateWidgetsWithVerifyStatus reads them back, so each pair of
 * servers keeps its own last result.
 */
package com.briritix.d3m.widgets;

import com.briritix.crypto.swig.CertificateVerifier;
import com.briritix.crypto.swig.VerifyResult;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.d3m.D3MException;
import com.briritix.d3m.DSAContextManager;
import com.briritix.d3m.dialog.VerifyCertInfoDialog;
import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.NotImplementedException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class VerifyPeerComposite extends org.eclipse.swt.widgets.Composite {

	/**
	 * Shown until both certificates are loaded; updateX509InfoCaption clears it once both are
	 * present and restores it otherwise.
	 */
	private final static String X509INFO_CAPTION = "X.509 authentication requires that each server is configured " +
								"with a certificate which is to be trusted by the other server. \n\n" +
								"Verification can only be performed when X.509 configuration information is available " +
								"on both servers\n";
	/**
	 * name() is the value written to preferences and getStatusStr() is the text shown to the user,
	 * so renaming a constant makes stored entries stop matching and fall back to NOT_VERIFIED.
	 */
	public enum VERIFY_STATUS {
		NOT_VERIFIED("Not attempted"),
		NO_PEER_CONFIG("Cannot read peer X.509 configuration"),
		CERT_ERROR("Cannot process X.509 certificates"),
		VERIFIED("Successful"),
		VERIFY_FAILED("Failed");
		
		private String statusStr;
		private VERIFY_STATUS(String statusStr) {
			this.statusStr = statusStr;
		}
		
		public String getStatusStr() { return this.statusStr; }
	}
	
	/**
	 * Collects one server's verification inputs: its parsed trust anchors, its other certificates,
	 * its CRL setting and a verifier. Raw certificates that fail to parse are skipped, so each
	 * list can be shorter than what the session returned, or empty.
	 */
	private class CertificateVerifyContents {
		public List<SSLCertificate> trustAnchors;
		public List<SSLCertificate> otherCerts;
		public CertificateVerifier cv;
		private Boolean checkCrls;
		
		@SuppressWarnings("unchecked")
		public CertificateVerifyContents(ConfigEntry ce) throws NotImplementedException, NotBoundException {
			String ldapHost = ce.getDsaStrongAuthLDAPhost();
			Integer ldapPort = ce.getDsaStrongAuthLDAPport();
			// May be null; verifyCert only asks for CRL checks when this is Boolean.TRUE, so a
			// null setting means no CRL check.
			checkCrls = ce.getDsaStrongAuthCheckCRLs();
			
			trustAnchors = new ArrayList<SSLCertificate>();
			otherCerts = new ArrayList<SSLCertificate>();
			List<byte[]> rawTrustAnchors = ce.getBriritixDirectorySession().getStrongAuthTrustAnchors();
			if (rawTrustAnchors != null) {
				for (byte[] rawCert : rawTrustAnchors) {
					SSLCertificate sslCert;
					try {
						sslCert = new SSLCertificate(rawCert);
						trustAnchors.add(sslCert);
					} catch (CryptoException e) {
					}
				}
			}
			
			List<byte[]> rawExtraCerts = ce.getBriritixDirectorySession().getStrongAuthCertificates();
			if (rawExtraCerts != null) {
				for (byte[] rawCert : rawExtraCerts) {
					SSLCertificate sslCert;
					try {
						sslCert = new SSLCertificate(rawCert);
						otherCerts.add(sslCert);
					} catch (CryptoException e) {
					}
				}
			}
			
			// With an LDAP host configured, the verifier is built with that host and with port 0
			// when no port is set; without a host, the no-argument verifier is used.
			if (ldapHost != null) {
				cv = new CertificateVerifier(ldapHost, ldapPort == null ? 0 : ldapPort.intValue());
			}
			else {
				cv = new CertificateVerifier();
			}
		}
		
		/**
		 * Called with the other server's certificate, so each server's certificate is judged by
		 * the opposite server's anchors and CRL setting.
		 */
		public VerifyResult verifyCert(SSLCertificate cert) throws CryptoException {
			return cv.verifyCertificate(cert, trustAnchors, otherCerts, Boolean.TRUE == checkCrls);
		}
	}

	/**
	 * One node shared by every instance; keys have the form "<this DSA DN>_<peer DN>_status" and
	 * "<this DSA DN>_<peer DN>_time".
	 */
	private final static Preferences prefs = Preferences.userNodeForPackage(VerifyPeerComposite.class);
	// this DSA's certificate, if available
	protected SSLCertificate thisDsaCert;
	// The peer DSA's certificate, if available
	protected SSLCertificate peerDsaCert;
	// this DSA's config entry
	private ConfigEntry configEntryOfThisDsa;
	
	private Text serverCertText;
	private Button viewServerCertButton;
	private Text peerServerCertText;
	private Button peerViewServerCertButton;
	private VLabel verifyStatusImgLabel;
	private VLabel verifyStatusLabel;
	private Button verifyServerCertButton;
	
	/**
	 * Its length also sets minimumWidth for both View buttons: "Verify Now..." has 13 characters,
	 * so 13 + 4 = 17.
	 */
	private String verifyButtonText = "Verify Now...";
	private DN peerDsaDn;
	
	/**
	 * Cached copy of the stored result for the current pair; updateWidgetsWithVerifyStatus resets
	 * it and recomputes it on every call.
	 */
	private VERIFY_STATUS status = VERIFY_STATUS.NOT_VERIFIED;
	private UpdateListener verifyStatusChangeListener;
	/**
	 * The same pattern both writes and parses the stored time; changing it makes earlier
	 * timestamps fail to parse, which only drops the " at ..." suffix from the status text.
	 */
	private String dateFormatString = "yyyy.MM.dd.HH.mm.ss";
	private SimpleDateFormat formatter = new SimpleDateFormat(dateFormatString);
	private VLabel x509InfoLbl;

	/**
	 * Builds the layout only; no certificate is loaded here, so callers must call
	 * refreshThisDsaCert and setPeerDsaDn to fill the fields and set the button states.
	 */
	public VerifyPeerComposite(Composite parent, int style) {
		super(parent, style);
		
		SWTUtil.setGridLayout(this, 2);
		
		// the caption will be disappeared later when peer and this dsa's
		// certificate have been provided/updated
		x509InfoLbl = Widgets.createLabel(this, X509INFO_CAPTION);
		
		// Each group below uses a nested composite spanning both columns of this two-column grid.
		Widgets.createGroupLabel(this, "This DSA's certificate");
		
		Composite serverCertComposite = new Composite(this, SWT.NONE);
		serverCertComposite.setLayout( new GridLayout(2, false) );
		GridData serverCertLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		serverCertComposite.setLayoutData(serverCertLayoutData);
		
		serverCertText = new Text(serverCertComposite, SWT.BORDER | SWT.READ_ONLY);
		serverCertText.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
		serverCertText.setToolTipText("Directory server's certificate");
		
		viewServerCertButton = new Button(serverCertComposite, SWT.PUSH);
		GridData serverCertButtonData = new GridData(SWT.FILL, GridData.CENTER, false, false);
		serverCertButtonData.minimumWidth = verifyButtonText.length() + 4;
		viewServerCertButton.setLayoutData(serverCertButtonData);
		viewServerCertButton.setText("View...");
		viewServerCertButton.setToolTipText("View the directory server's X.509 Identity");
		viewServerCertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The button stays clickable when no certificate is loaded, so this check keeps
				// the dialog from opening without one.
				if (thisDsaCert != null) {
					ShowCertificateDialog dialog = new ShowCertificateDialog(getShell(), thisDsaCert);
					dialog.open();
				}
			}
		});
		
		Widgets.createGroupLabel(this, "Peer DSA's certificate");
		
		Composite peerCertComposite = new Composite(this, SWT.NONE);
		peerCertComposite.setLayout( new GridLayout(2, false) );
		GridData peerCertLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		peerCertComposite.setLayoutData(peerCertLayoutData);
		
		peerServerCertText = new Text(peerCertComposite, SWT.BORDER | SWT.READ_ONLY);
		peerServerCertText.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
		peerServerCertText.setToolTipText("Directory server's certificate");
		
		peerViewServerCertButton = new Button(peerCertComposite, SWT.PUSH);
		GridData peerCertButtonLayoutData = new GridData(SWT.FILL, GridData.CENTER, false, false);
		peerCertButtonLayoutData.minimumWidth = verifyButtonText.length() + 4;
		peerViewServerCertButton.setLayoutData(peerCertButtonLayoutData);
		peerViewServerCertButton.setText("View...");
		peerViewServerCertButton.setToolTipText("View the directory server's X.509 Identity");
		peerViewServerCertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (peerDsaCert != null) {
					ShowCertificateDialog dialog = new ShowCertificateDialog(getShell(), peerDsaCert);
					dialog.open();
				}
			}
		});

		Widgets.createGroupLabel(this, "Verification Result");
		
		Composite verifyComposite = new Composite(this, SWT.NONE);
		// Three columns: status icon, wrapping status text that takes the spare width, and the
		// verify button.
		verifyComposite.setLayout( new GridLayout(3, false) );
		GridData verifyLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		verifyComposite.setLayoutData(verifyLayoutData);

		verifyStatusImgLabel = new VLabel(verifyComposite, SWT.NONE);
		verifyStatusLabel = new VLabel(verifyComposite, SWT.WRAP);
		verifyStatusLabel.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
		
		verifyServerCertButton = new Button(verifyComposite, SWT.PUSH);
		GridData verifyButtonLayoutData = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false);
		verifyServerCertButton.setLayoutData(verifyButtonLayoutData);
		verifyServerCertButton.setText(verifyButtonText);
		verifyServerCertButton.setToolTipText("Verify the directory server's X.509 Identity with the peer directory server's trust anchors and CRLs");
		verifyServerCertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				verifyCertificates();
			}
		});
	}

	/**
	 * The caption text changes length, so the parent's layout is redone to resize the label.
	 */
	private void updateX509InfoCaption() {
		if (peerDsaCert != null && thisDsaCert != null) {
			x509InfoLbl.setText("");
		} else {
			x509InfoLbl.setText(X509INFO_CAPTION);
		}

		x509InfoLbl.getParent().layout();
	}

	/**
	 * The peer certificate is cleared first, so any failure below leaves it null. An existing
	 * managed session is reused; otherwise getSession(dn, true) is tried. Session errors and
	 * certificate parse errors are swallowed, and the text field then shows the "not found"
	 * message.
	 */
	public void setPeerDsaDn(DN dn) {
		peerDsaCert = null;
		peerDsaDn = dn; 
		BriritixDirectorySession ids = DSAContextManager.getExistingManagedSession(peerDsaDn);
		try {
			if (ids == null) {
				ids = DSAContextManager.getSession(peerDsaDn, true);
			}
			if (ids != null) {
				byte peerDsaCertDER[] = ids.getStrongAuthServerCertificate();
				try {
					peerDsaCert = new SSLCertificate(peerDsaCertDER);
				} catch (CryptoException e) {
				}
			}
		} catch (D3MException e) {
		} catch (DSAPIException e) {
		}
		
		peerServerCertText.setText(peerDsaCert == null ? "Peer directory server's certificate not found" : peerDsaCert.getSubjectDN());
		
		// The stored status is keyed by the peer DN, so it must be reread after peerDsaDn changes.
		enableDisableButtons();
		updateWidgetsWithVerifyStatus();
		updateX509InfoCaption();
	}
	
	/**
	 * Keeps ce for later use: it forms the first half of the preferences keys and supplies this
	 * server's inputs in verifyCertificates. Errors are handled as in setPeerDsaDn and leave
	 * thisDsaCert null.
	 */
	public void refreshThisDsaCert(ConfigEntry ce) {
		this.configEntryOfThisDsa = ce;
		thisDsaCert = null;
		try {
			BriritixDirectorySession ids = configEntryOfThisDsa.getBriritixDirectorySession();
			if (ids != null) {
				byte ourDsaCertDER[] = ids.getStrongAuthServerCertificate();
				try {
					thisDsaCert = new SSLCertificate(ourDsaCertDER);
				} catch (CryptoException e) {
				}
			}
		} catch (DSAPIException e) {
		}

		
		serverCertText.setText(thisDsaCert == null ? "Directory server's certificate not found" : thisDsaCert.getSubjectDN());
		
		enableDisableButtons();
		updateWidgetsWithVerifyStatus();
		updateX509InfoCaption();
	}

	/**
	 * Verification needs both certificates; each View button needs only its own.
	 */
	private void enableDisableButtons() {
		viewServerCertButton.setEnabled(thisDsaCert != null);
		peerViewServerCertButton.setEnabled(peerDsaCert != null);
		verifyServerCertButton.setEnabled(thisDsaCert != null && peerDsaCert != null);
	}
	
	/**
	 * Opens or reuses a session to the peer and requires that the peer is a managed context. Each
	 * failure shows its own dialog and returns null, so callers need only test for null.
	 */
	private ConfigEntry getConfigEntryOfOtherDsa() {
		ConfigEntry peerCE = null;
		try {
			BriritixDirectorySession peerSession = DSAContextManager.getSession(peerDsaDn, true);
			if (peerSession == null) {
				MessageDialog.openInformation(getShell(), "Unable to Verify", "Could not find bind profile for the peer dsa \"" + peerDsaDn + "\".");
				return null;
			}
			
			if (!DSAContextManager.isExistingManagedContext(peerDsaDn)) {
				MessageDialog.openInformation(getShell(), "Unable to Verify", "Peer is not a managed dsa \"" + peerDsaDn + "\".");
				return null;
			}
			peerCE = peerSession.getConfigManager().getConfigEntry();
		} catch (D3MException e) {
			MessageDialog.openError(getShell(), "Unable to Verify", "Error while connecting to the peer directory server \"" + peerDsaDn + "\": " + e.getLocalizedMessage());
			return null;
		} catch (DSAPIException e) {
			MessageDialog.openError(getShell(), "Unable to Verify", "Error while connecting to the peer directory server \"" + peerDsaDn + "\": " + e.getMessage());
			return null;
		}
		
		return peerCE;
	}
	
	/**
	 * The result is written only when both DNs are known, but the widgets are refreshed in every
	 * case.
	 */
	private void saveVerifyStatusInfo(VERIFY_STATUS status) {
		if (peerDsaDn != null && configEntryOfThisDsa != null) {
			prefs.put(configEntryOfThisDsa.getDSADN() + "_" + peerDsaDn.toString() + "_status", status.name());
			prefs.put(configEntryOfThisDsa.getDSADN() + "_" + peerDsaDn.toString() + "_time", formatter.format(new Date()));
		}
		updateWidgetsWithVerifyStatus();
	}
	
	/**
	 * A missing or unrecognised stored status becomes NOT_VERIFIED. Matching ignores case, so a
	 * stored "verify_failed" maps to VERIFY_FAILED and shows the error icon. The time is added
	 * only when it parses and the status is not NOT_VERIFIED.
	 */
	private void updateWidgetsWithVerifyStatus() {
		String statusStr = null;
		String dateStr = null;
		if (peerDsaDn != null && configEntryOfThisDsa != null) {
			statusStr = prefs.get(configEntryOfThisDsa.getDSADN() + "_" + peerDsaDn.toString() + "_status", VERIFY_STATUS.NOT_VERIFIED.name());
			dateStr = prefs.get(configEntryOfThisDsa.getDSADN() + "_" + peerDsaDn.toString() + "_time", "");
		}
		status = VERIFY_STATUS.NOT_VERIFIED;
		Date d = null;
		if (statusStr != null) {
			for (VERIFY_STATUS val : VERIFY_STATUS.values()) {
				if (statusStr.equalsIgnoreCase(val.name())) {
					status = val;
					break;
				}
			}
		}
		if (BriritixUtil.hasNonWhiteSpaceContents(dateStr)) {
			try {
				d = formatter.parse(dateStr);
			} catch (ParseException e) {
			}
		}
		String statusTxt = status.getStatusStr();
		if (d != null) {
			if (status != VERIFY_STATUS.NOT_VERIFIED)
				statusTxt += " at " + d.toString();
		}
		// The default icon covers NOT_VERIFIED, NO_PEER_CONFIG and CERT_ERROR; only the two
		// outcomes of a completed check get their own icons.
		verifyStatusImgLabel.setImage(D3MImages.p12NonDecryptIcon);
		if (status == VERIFY_STATUS.VERIFIED) {
			verifyStatusImgLabel.setImage(D3MImages.p12Icon);
		} else if (status == VERIFY_STATUS.VERIFY_FAILED) {
			verifyStatusImgLabel.setImage(D3MImages.p12ErrorIcon);
		}
		verifyStatusLabel.setText(statusTxt);

		// Fires on every refresh, including calls from setPeerDsaDn and refreshThisDsaCert, even
		// when the status has not changed.
		notifyVerificationChanged();
	}
	
	public VERIFY_STATUS getStatus() {
		return status;
	}
	
	/**
	 * Only a missing peer config entry and the results of the checks themselves are recorded. The
	 * trust-anchor and bind failures below only show a dialog and return, so the previously stored
	 * status stays in place.
	 */
	private void verifyCertificates() {
		ConfigEntry peerCE = getConfigEntryOfOtherDsa();
		if (peerCE == null) {
			saveVerifyStatusInfo(VERIFY_STATUS.NO_PEER_CONFIG);
			return;
		}
		final CertificateVerifyContents ourCvc, theirCvc;
		try {
			ourCvc = new CertificateVerifyContents(configEntryOfThisDsa);
			// A verification without anchors cannot succeed, so the check stops before any
			// background work is started.
			if (ourCvc.trustAnchors == null || ourCvc.trustAnchors.isEmpty()) {
				MessageDialog.openInformation(getShell(), "Unable to Verify", "This directory server does not advertise its trust anchors");
				return;
			}
		} catch (NotImplementedException e) {
			MessageDialog.openInformation(getShell(), "Unable to Verify", "This directory server does not advertise its trust anchors: " + e.getMessage());
			return;
		} catch (NotBoundException e) {
			MessageDialog.openInformation(getShell(), "Unable to Verify", "Could not bind to the this directory server: " + e.getMessage());
			return;
		}
		
		try {
			theirCvc = new CertificateVerifyContents(peerCE);
			if (theirCvc.trustAnchors == null || theirCvc.trustAnchors.isEmpty()) {
				MessageDialog.openInformation(getShell(), "Unable to Verify", "The peer directory server does not advertise its trust anchors");
				return;
			}
		} catch (NotImplementedException e) {
			MessageDialog.openInformation(getShell(), "Unable to Verify", "The peer directory server does not advertise its trust anchors: " + e.getMessage());
			return;
		} catch (NotBoundException e) {
			MessageDialog.openInformation(getShell(), "Unable to Verify", "Could not bind to the peer directory server: " + e.getMessage());
			return;
		}
		
		// Results pass from background() to foreground() through this task's fields; all dialogs
		// and widget updates happen in foreground().
		BackgroundTask task = new BackgroundTask("Verifying certificates...") {
			private VerifyResult ourVr = null;
			private VerifyResult theirVr = null;
			private CryptoException ce = null;

			@Override
			public void background() {
				try {
					// Our contents judge the peer's certificate and the peer's contents judge
					// ours. If the first call throws, ourVr stays null, but foreground() returns
					// on the exception before reading it.
					theirVr = ourCvc.verifyCert(peerDsaCert);
					ourVr = theirCvc.verifyCert(thisDsaCert);
				} catch (CryptoException e) {
					ce = e;
				}
			}

			@Override
			public void foreground() {
				if (ce != null) {
					MessageDialog.openError(getShell(), "Unable to Verify", "The server certificates could not be processed\n (" + ce.getMessage() + ")");
					saveVerifyStatusInfo(VERIFY_STATUS.CERT_ERROR);
					return;
				}
				
				// One failed direction is enough to record VERIFY_FAILED; the detail dialog then
				// shows both results either way.
				if (theirVr.failed() || ourVr.failed()) {
					saveVerifyStatusInfo(VERIFY_STATUS.VERIFY_FAILED);
				}
				else {
					saveVerifyStatusInfo(VERIFY_STATUS.VERIFIED);
				}
				VerifyCertInfoDialog infoDlg = new VerifyCertInfoDialog(getShell(), ourVr, theirVr);
				infoDlg.open();
			}
		};
		BackgroundTask.start(task);
	}

	/**
	 * Only one listener is kept; setting a new one replaces the previous one, and passing null
	 * stops notifications.
	 */
	public void setVerifyStatusChangeListener(UpdateListener updateListener) {
		this.verifyStatusChangeListener = updateListener;
	}

	/**
	 * Always reports true, whatever the new status is.
	 */
	private void notifyVerificationChanged() {
		if (this.verifyStatusChangeListener != null) {
			verifyStatusChangeListener.updated(true);
		}
	}

}
