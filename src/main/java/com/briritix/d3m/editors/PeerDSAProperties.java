/*
 * Builds a tabbed property panel for one peer directory server entry, with an address tab, DISP
 * and DSP authentication tabs and an X.509 verification tab, plus a checkbox that decides whether
 * the peer's own authentication data is updated after apply. The panel first builds its widgets in
 * fillContents. redisplay then takes the editor's current selection into peerEntry, decides from
 * failover groups and shadowing agreements whether it may be removed, and loads every tab from it.
 * Edits flow back through listeners: valid address and authentication values are written into
 * peerEntry, and updateEditor reports whether the entry has changes and whether all tabs are
 * valid, then refreshes the tab icons. peerEntry is assigned only in redisplay, and the listeners
 * that write to it use it without a null check.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.images.D3MImages;
import com.briritix.d3m.widgets.PeerDsaAuthComposite;
import com.briritix.d3m.widgets.VerifyPeerComposite;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.d3m.widgets.Widgets.ScrollType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.config.PeerEntry;
import com.briritix.dsapi.config.Protocol;
import com.briritix.dsapi.config.ShadowManager;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapigui.widgets.AccessPointDSAEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class PeerDSAProperties extends D3MProperties {
	
	/**
	 * Tab titles are also matched against each tab's text in updateTabItemIcons, so renaming a tab
	 * changes which icon rule applies to it.
	 */
	private static final String VERIFY_TAB_TITLE = "X.509 Verification";
	
	private static final String DSP_TAB_TITLE = "DSP";
	
	private static final String DISP_TAB_TITLE = "DISP";

	private TabFolder folder = null;
	private AccessPointDSAEditor apdEditor = null;
	private PeerDsaAuthComposite dspEditor;
	private PeerDsaAuthComposite dispEditor;
	private PeerEntry peerEntry;
	private Composite folderComposite;
	private VerifyPeerComposite verifyCertComposite;
	/**
	 * Mirrors the sync checkbox; it starts as true, is reset from the failover check on each
	 * redisplay and is read by the editor through isUpdatePeer after apply.
	 */
	protected boolean updatePeer = true;
	private Button updatePeerButton;
	/**
	 * True only while the address tab holds a valid access point; it is combined with both
	 * authentication tabs' validity in updateEditor.
	 */
	private boolean isApValid = false;
	
	public PeerDSAProperties(D3MEditor<?> d3mEditor) {
		super(d3mEditor, ScrollType.NONE, SWT.NONE);

		// Widgets are built once here; redisplay later fills them for whichever peer entry is
		// selected.
		fillContents();
	}

	@Override
	void fillContents() {
		folderComposite = new Composite(top, SWT.NONE);
		SWTUtil.setGridLayout(folderComposite, 1);
		folderComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		folder = new TabFolder(folderComposite, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		folder.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				TabItem item = (TabItem) event.item;
				if (SWTUtil.isWidgetThere(updatePeerButton)) {
					// The checkbox is shown only while the DISP or DSP tab is selected; this check
					// uses literal titles, ignoring case, not the title constants.
					updatePeerButton.setVisible(item.getText().equalsIgnoreCase("DISP") || item.getText().equalsIgnoreCase("DSP"));					
				}
			}
		});
		
		// Tabs appear in creation order: address, DISP, DSP, verification.
		createAddressTab();
		createDispTab();
		createDspTab();
		createVerifyTab();
		// Created after the folder, so in the single-column grid it sits below the tabs; its first
		// state comes from updatePeer.
		updatePeerButton = Widgets.createCheckButton(folderComposite, "Keep the authentication data of the peer in sync", updatePeer);
		updatePeerButton.setToolTipText("On applying the changes, update the values of authentication modes and passwords on the peer directory server to match with the values on this directory server");
		updatePeerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updatePeer = updatePeerButton.getSelection();
			}
		});
		// Starts hidden because the first tab shown is the address tab, where syncing does not
		// apply.
		updatePeerButton.setVisible(false);
	}
	
	public boolean isUpdatePeer() {
		return updatePeer;
	}

	private void createAddressTab() {
		Composite composite = Widgets.createTab(folder, "Server Address", ScrollType.VERTICAL_ONLY);		
		AccessPointDSAEditor.APDEOptions options = new AccessPointDSAEditor.APDEOptions();
		options.setSelfDN(d3mEditor.dsaContext.getDS().getDirectoryServerDN());
		options.setDisallowSelection(true);
		options.setShowAET(false);
		options.setIsPAReadOnly(false);
		apdEditor = new AccessPointDSAEditor(composite, SWT.NONE, null, options);
		apdEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		// listener to add update status to the editor
		apdEditor.addUpdateListener(new UpdateListener() {

			@Override
			public void updated(boolean valid) {
				// The presentation address is copied into peerEntry only when valid, so invalid
				// input leaves the last valid address in the entry while isApValid being false
				// marks the panel invalid.
				if (valid) {
					peerEntry.setPA(apdEditor.getAccessPoint()
							.getPresentationAddress());
				}
				isApValid = valid;
				updateEditor();
			}
		});
	}

	private void createDspTab() {
		Composite composite = Widgets.createTab(folder, DSP_TAB_TITLE, ScrollType.VERTICAL_ONLY);
		Widgets.createLabel(composite, "Authentication for DSP (chaining)");
		dspEditor = new PeerDsaAuthComposite(composite, SWT.NONE, Protocol.DSP);
		dspEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		// listener to add status of a DSP tab auth changes to the Properties
		dspEditor.setUpdateListener(new IChangeListener() {

			@Override
			public void updateOccurred() {
				// setPeerEntryData writes the DSP data only if that tab is valid; updateEditor
				// runs either way so validity and icons stay current.
				setPeerEntryData(Protocol.DSP);
				updateEditor();
			}
		});
	}
	
	private void createDispTab() {
		Composite composite = Widgets.createTab(folder, DISP_TAB_TITLE, ScrollType.VERTICAL_ONLY);
		Widgets.createLabel(composite, "Authentication for DISP (shadowing)");
		dispEditor = new PeerDsaAuthComposite(composite, SWT.NONE, Protocol.DISP);
		dispEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		// listener to add status of a DISP tab auth changes to the Properties
		dispEditor.setUpdateListener(new IChangeListener() {

			@Override
			public void updateOccurred() {
				setPeerEntryData(Protocol.DISP);
				updateEditor();
			}
		});
	}
	
	private void createVerifyTab() {
		Composite composite = Widgets.createTab(folder, VERIFY_TAB_TITLE, ScrollType.VERTICAL_ONLY);
		verifyCertComposite = new VerifyPeerComposite(composite, SWT.NONE);
		verifyCertComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		verifyCertComposite.setVerifyStatusChangeListener(new UpdateListener() {

			@Override
			public void updated(boolean valid) {
				// A verification status change only refreshes the tab icons; it does not touch
				// peerEntry or the change state.
				updateTabItemIcons();
			}
		});
	}

	@Override
	void redisplay() {
		peerEntry = (PeerEntry)d3mEditor.currentSelected;
		// With no selection, nothing is loaded and the widgets keep their previous contents.
		if (peerEntry == null) {
			return;
		}
		DN dsadn = peerEntry.getDSADN();
		String dsaName = dsadn.toString();
		BriritixDirectorySession session = d3mEditor.dsaContext.getDS();
		ConfigManager cm = session.getConfigManager();
		
		boolean removable = true;
		boolean forbidden = false;
		DN thisDsa = session.getDirectoryServerDN();
		boolean peerEntryOwnerFailoverParticipant = false;
		boolean peerEntryInUse = false;
		boolean peerEntryGroup = false;
		// The three flags can only become true when this server belongs to a failover group.
		// Example: this server X is in group G; selecting the entry for G sets peerEntryGroup, for
		// X sets the owner flag, and for another member Y of G sets peerEntryInUse.
		if(FailoverGroups.isFailoverParticipant(thisDsa)){
			DN groupDn = FailoverGroups.getGroupOfDSA(thisDsa);
			if(dsadn.equals(groupDn)){
				peerEntryGroup = true;
			}
			
			if(dsadn.equals(thisDsa)){
				peerEntryOwnerFailoverParticipant = true;
			}
			else {
				DN peerGroupDn =  FailoverGroups.getGroupOfDSA(dsadn); 
				if( (peerGroupDn != null) && (peerGroupDn.equals(groupDn))){
					peerEntryInUse = true;
				}
			}
		}

		if (peerEntryOwnerFailoverParticipant || peerEntryInUse || peerEntryGroup) {
			forbidden = true;
			String msgSuffix = "";
			// When more than one flag is set, the owner message takes priority, then the
			// group-member one, then the group one.
			if (peerEntryOwnerFailoverParticipant) {
				msgSuffix = "This is a peer entry for the current directory server";
			} else if (peerEntryInUse) {
				msgSuffix = "This is a peer entry for a directory server in this server's failover group";
			} else if (peerEntryGroup) {
				msgSuffix = "This is a peer entry for the failover group";
			}
			setTitle(dsaName, msgSuffix  + ". This information" +
					" is required for failover configuration and" +
					" so cannot be removed.");
			removable = false;
		} else {
			// For ordinary peers, removal is blocked if any supplier or consumer shadowing
			// agreement has a DN below the peer's DN; the consumer loop is skipped once a supplier
			// match is found.
			ShadowManager sm = cm.getShadowManager();
			for (SupplierAgreement sa : sm.getSupplier()) {
				DN dn = sa.getDN();
				if (dn.isChildOf(dsadn)) {
					removable = false;
					break;
				}
			}
			if (removable) {
				for (ConsumerAgreement ca : sm.getConsumer()) {
					DN dn = ca.getDN();
					if (dn.isChildOf(dsadn)) {
						removable = false;
						break;
					}
				}
			}
			setTitle(dsaName, "How the local directory server binds to and authenticates with the selected remote directory server (" +
					  dsaName + ").");
		}
				
		// Failover-related entries disable and clear the sync checkbox; updatePeer is read back
		// because setSelection does not raise a selection event in SWT.
		updatePeerButton.setEnabled(!forbidden);
		updatePeerButton.setSelection(!forbidden);
		updatePeer = updatePeerButton.getSelection();
		d3mEditor.removableSelected(removable, "Peer directory server " + dsaName);
		
		// The DSA list is rebuilt before the access point is set so the editor reflects current
		// peers.
		apdEditor.createDsaList();
		try {
			AccessPoint ap = new AccessPoint(peerEntry.getDSADN(),
					peerEntry.getPresentationAddress());
			
			// The stored address counts as valid until the address listener reports otherwise.
			isApValid = true;
			apdEditor.setAP(ap);
		} catch (DSAPIException e) {
			// A DSAPIException here is treated as unexpected and rethrown through the logger.
			throw logger.unexpected(e);
		}
		// Both authentication tabs are reloaded from the entry, replacing any unapplied edits
		// shown in them.
		setEditorData(Protocol.DSP);
		setEditorData(Protocol.DISP);
		verifyCertComposite.refreshThisDsaCert(cm.getConfigEntry());
		verifyCertComposite.setPeerDsaDn(dsadn);
		
		// X.509 authentication is only offered when strong authentication is supported
		boolean strongAuth = D3MUtil.isStrongAuthSupported(session);
		dispEditor.setX509Enabled(strongAuth);
		dspEditor.setX509Enabled(strongAuth);
		// Icons are refreshed last, after every tab has been loaded.
		updateTabItemIcons();
	}
	
	private void setEditorData(Protocol proto) {
		// Any protocol other than DSP selects the DISP editor.
		PeerDsaAuthComposite ed = (proto == Protocol.DSP) ? dspEditor : dispEditor;
		ed.setAuthData(peerEntry.getAuthData(proto));
	}

	private void setPeerEntryData(Protocol proto) {
		PeerDsaAuthComposite ed = proto == Protocol.DSP ? dspEditor : dispEditor;
		// Invalid data is never written, so the entry keeps its previous authentication values for
		// that protocol.
		if (ed.isValid()) {
			peerEntry.setAuthInfo(proto, ed.getAuthData());
		}
	}

	private void updateEditor() {
		// The second argument is true only when the address and both authentication tabs are
		// valid; the verification tab does not affect it.
		setChanges(peerEntry.hasChanges(), isApValid && dspEditor.isValid() && dispEditor.isValid());
		updateTabItemIcons();
	}


	private void updateTabItemIcons() {
		for (TabItem ti : folder.getItems()) {
			if (ti.getText().equals(DSP_TAB_TITLE)) {
				// Error icon when invalid, warning icon when valid but warning, no icon otherwise;
				// the DISP line below applies the same rule.
				ti.setImage(dspEditor.isValid() ? (dspEditor.isThereAWarning() ? D3MImages.warnIcon : null) : D3MImages.errorIcon);
			} else if(ti.getText().equals(DISP_TAB_TITLE)) {
				ti.setImage(dispEditor.isValid() ? (dispEditor.isThereAWarning() ? D3MImages.warnIcon : null) : D3MImages.errorIcon);
			} else if(ti.getText().equals(VERIFY_TAB_TITLE)) {
				// The icon is cleared first so it shows a warning only while the status is
				// VERIFY_FAILED.
				ti.setImage(null);
				if(verifyCertComposite.getStatus() == VerifyPeerComposite.VERIFY_STATUS.VERIFY_FAILED) {
					ti.setImage(D3MImages.warnIcon);
				}
			}
		}
	}

	public boolean isAdvancedModeSelected(Protocol protocol) {
		// Any protocol other than DISP reports the DSP editor's mode.
		if (protocol == Protocol.DISP) {
			return dispEditor.isAdvanced();
		}
		return dspEditor.isAdvanced();
	}

	@Override
	boolean displayEmpty() {
		// The panel shows its empty state exactly when the editor has no selected entry.
		return d3mEditor.currentSelected == null;
	}
}
