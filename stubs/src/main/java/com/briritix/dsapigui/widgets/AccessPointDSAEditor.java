// Stand-in for the maker's absent directory GUI library: edits an access point (a DSA's DN and presentation address), picked from the bind profiles or typed; typed DSAs are kept as bind profiles.
package com.briritix.dsapigui.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;

public class AccessPointDSAEditor extends Composite {

	/** Options read by the editor when it is built. */
	public static class APDEOptions {
		private DN selfDN;
		private boolean disallowSelection = false;
		private boolean showAET = true;
		private boolean paReadOnly = false;

		public APDEOptions() {
		}

		/** This server; never offered in the list. */
		public void setSelfDN(DN selfDN) {
			this.selfDN = selfDN;
		}

		/** When true the DSA is fixed (by setAP) and cannot be chosen or typed. */
		public void setDisallowSelection(boolean b) {
			disallowSelection = b;
		}

		public void setShowAET(boolean b) {
			showAET = b;
		}

		public void setIsPAReadOnly(boolean b) {
			paReadOnly = b;
		}
	}

	private final APDEOptions options;
	private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();
	private final List<DN> listedDNs = new ArrayList<DN>();
	private final List<PresentationAddress> listedPAs = new ArrayList<PresentationAddress>();
	private final Combo dsaCombo;
	private final Text dsaText;
	private final Text aetText;
	private final Label errorLabel;
	private final PAEditor paEditor;
	private Set<DN> excluded = Collections.emptySet();
	private boolean bplModified;
	private boolean filling;

	/** The third argument is not used. */
	public AccessPointDSAEditor(Composite parent, int style, Object unused, APDEOptions options) {
		this(parent, style, options);
	}

	public AccessPointDSAEditor(Composite parent, int style, APDEOptions options) {
		super(parent, style);
		this.options = options == null ? new APDEOptions() : options;
		setLayout(new GridLayout(2, false));

		new Label(this, SWT.NONE).setText("Directory server DN:");
		if (this.options.disallowSelection) {
			dsaCombo = null;
			dsaText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
			dsaText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		} else {
			dsaText = null;
			dsaCombo = new Combo(this, SWT.DROP_DOWN);
			dsaCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			dsaCombo.setToolTipText("Choose a known directory server, or type the DN of another one");
			dsaCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int i = dsaCombo.getSelectionIndex();
					if (i >= 0 && i < listedPAs.size()) {
						filling = true;
						paEditor.setPresentationAddress(listedPAs.get(i));
						filling = false;
					}
					userChange(false);
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					userChange(true);
				}
			});
			dsaCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					userChange(false);
				}
			});
			dsaCombo.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					if (rememberDsa()) notifyListeners();
				}
			});
		}

		if (this.options.showAET) {
			new Label(this, SWT.NONE).setText("AE title:");
			aetText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
			aetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		} else {
			aetText = null;
		}

		Label paLabel = new Label(this, SWT.NONE);
		paLabel.setText("Presentation address:");
		paLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		paEditor = new PAEditor(this, SWT.NONE, null);
		paEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		paEditor.setEditable(!this.options.paReadOnly);
		paEditor.addUpdateListener(new UpdateListener() {
			public void updated(boolean valid) {
				userChange(true);
			}
		});

		errorLabel = new Label(this, SWT.NONE);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	public void addUpdateListener(UpdateListener l) {
		listeners.add(l);
	}

	private String dnText() {
		return (dsaCombo != null ? dsaCombo.getText() : dsaText.getText()).trim();
	}

	private DN parsedDN() {
		String t = dnText();
		if (t.isEmpty()) return null;
		try {
			return new DN(t);
		} catch (Exception e) {
			return null;
		}
	}

	/** The access point shown, or null when the DN or the address is missing or invalid. */
	public AccessPoint getAccessPoint() {
		DN dn = parsedDN();
		PresentationAddress pa = paEditor.getPresentationAddress();
		if (dn == null || pa == null) return null;
		try {
			return new AccessPoint(dn, pa);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True, for the listeners of the change that added or changed a bind profile and saved the list;
	 * false for later changes.
	 */
	public boolean getBPLModified() {
		return bplModified;
	}

	/** Shows the access point (null clears); the listeners are not called. */
	public void setAP(AccessPoint ap) {
		filling = true;
		try {
			String text = ap == null || ap.getName() == null ? "" : ap.getName().toString();
			if (dsaCombo != null) {
				int i = ap == null ? -1 : listedDNs.indexOf(ap.getName());
				if (i >= 0) dsaCombo.select(i);
				else dsaCombo.setText(text);
			} else {
				dsaText.setText(text);
			}
			paEditor.setPresentationAddress(ap == null ? null : ap.getPresentationAddress());
			updateStatus();
		} finally {
			filling = false;
		}
	}

	/** Lists the DSAs of the bind profiles, leaving out this server. */
	public void createDsaList() {
		createDsaList(null);
	}

	/** Lists the DSAs of the bind profiles, leaving out this server and the given DSAs. */
	public void createDsaList(Set<DN> excludedDNs) {
		excluded = excludedDNs == null ? Collections.<DN>emptySet() : excludedDNs;
		listedDNs.clear();
		listedPAs.clear();
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		if (bpl != null) {
			for (Iterator<BindProfile> it = bpl.iterator(); it.hasNext();) {
				BindProfile bp = it.next();
				DN dn = bp.getKnownDsaDN();
				PresentationAddress pa = bp.getKnownDsaPA();
				if (bp.getAP() != null) {
					if (dn == null) dn = bp.getAP().getName();
					if (pa == null) pa = bp.getAP().getPresentationAddress();
				}
				if (dn == null || dn.equals(options.selfDN) || excluded.contains(dn) || listedDNs.contains(dn)) continue;
				listedDNs.add(dn);
				listedPAs.add(pa);
			}
		}
		if (dsaCombo != null) {
			filling = true;
			try {
				String text = dsaCombo.getText();
				dsaCombo.removeAll();
				for (DN dn : listedDNs) {
					dsaCombo.add(dn.toString());
				}
				dsaCombo.setText(text);
			} finally {
				filling = false;
			}
		}
	}

	private void userChange(boolean commit) {
		if (filling) return;
		if (commit) rememberDsa();
		notifyListeners();
	}

	private void notifyListeners() {
		updateStatus();
		boolean valid = getAccessPoint() != null;
		for (UpdateListener l : new ArrayList<UpdateListener>(listeners)) {
			l.updated(valid);
		}
		bplModified = false;
	}

	private void updateStatus() {
		DN dn = parsedDN();
		if (aetText != null) aetText.setText(dn == null ? "" : dn.toString());
		String msg = "";
		if (!dnText().isEmpty() && dn == null) msg = "The DN is not valid";
		else if (dn != null && dn.equals(options.selfDN)) msg = "This is the server itself";
		else if (dn != null && paEditor.getPresentationAddress() == null) msg = "Add at least one network address";
		errorLabel.setText(msg);
	}

	/**
	 * Keeps a typed DSA (or a known DSA's changed address) in the bind profiles, so that it can be
	 * found by its DN later. Returns true when the list was changed and saved.
	 */
	private boolean rememberDsa() {
		if (options.disallowSelection) return false;
		AccessPoint ap = getAccessPoint();
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		if (ap == null || bpl == null || ap.getName().equals(options.selfDN)) return false;
		BindProfile bp = bpl.getProfile(ap.getName());
		if (bp != null && ap.getPresentationAddress().equals(bp.getKnownDsaPA())) return false;
		try {
			if (bp == null) {
				bp = new BindProfile();
				bp.setDisplayName(ap.getName().toString());
				bp.setManaged(false);
				bp.setKnownDsaDN(ap.getName());
				bp.setKnownDsaPA(ap.getPresentationAddress());
				bp.setAP(ap);
				bp.setBindProfileAddress(BindProfileAddress.getMostBindableAddress(ap.getPresentationAddress()));
				bpl.makeNameUnique(bp);
				bpl.addProfile(bp);
			} else {
				bp.setKnownDsaPA(ap.getPresentationAddress());
				bp.setAP(ap);
			}
			bpl.saveConfiguration();
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "Bind profiles", "Could not keep " + ap.getName()
					+ " in the bind profiles: " + e.getMessage());
			return false;
		}
		bplModified = true;
		createDsaList(excluded);
		return true;
	}
}
