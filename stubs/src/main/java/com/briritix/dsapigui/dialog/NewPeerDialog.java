// Stand-in for the maker's absent directory GUI library: defines a new peer DSA (DN and address) and creates its peer entry on the server.
package com.briritix.dsapigui.dialog;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapi.config.PeerEntry;
import com.briritix.dsapi.config.PeerManager;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapigui.widgets.AccessPointDSAEditor;
import com.briritix.dsapigui.widgets.UpdateListener;

public class NewPeerDialog extends CheckedDialog {
	private final DN selfDN;
	private final PeerManager peerManager;
	private AccessPointDSAEditor editor;
	private boolean bplModified;

	public NewPeerDialog(Shell parent, DN selfDN, PeerManager peerManager) {
		super(parent);
		this.selfDN = selfDN;
		this.peerManager = peerManager;
	}

	/** True when the dialog added or changed a bind profile. */
	public boolean getBPLModified() {
		return bplModified || (editor != null && !editor.isDisposed() && editor.getBPLModified());
	}

	@Override
	protected void configureShell(Shell s) {
		super.configureShell(s);
		s.setText("New Peer Directory Server");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private Set<DN> existingPeers() {
		Set<DN> peers = new HashSet<DN>();
		for (Object o : peerManager.get().values()) {
			peers.add(((PeerEntry) o).getDSADN());
		}
		return peers;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.WRAP).setText("Choose a known directory server, or type the DN of another one and give its address.");
		AccessPointDSAEditor.APDEOptions options = new AccessPointDSAEditor.APDEOptions();
		options.setSelfDN(selfDN);
		options.setShowAET(false);
		editor = new AccessPointDSAEditor(area, SWT.NONE, options);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 500;
		editor.setLayoutData(gd);
		editor.createDsaList(existingPeers());
		editor.addUpdateListener(new UpdateListener() {
			public void updated(boolean valid) {
				bplModified |= editor.getBPLModified();
				validate();
			}
		});
		errorRow(area, 1);
		return area;
	}

	@Override
	protected String problem() {
		AccessPoint ap = editor.getAccessPoint();
		if (ap == null) return "Give the peer's DN and at least one network address";
		if (ap.getName().equals(selfDN)) return "A server cannot be its own peer";
		if (peerManager.get(ap.getName()) != null) return ap.getName() + " is already a peer";
		return null;
	}

	@Override
	protected void okPressed() {
		if (problem() != null) return;
		AccessPoint ap = editor.getAccessPoint();
		bplModified |= editor.getBPLModified();
		try {
			peerManager.create(ap.getName(), ap.getPresentationAddress(),
					new PeerAuthData(PeerAuthMode.None, null), new PeerAuthData(PeerAuthMode.Name, null));
		} catch (DSAPIException e) {
			MessageDialog.openError(getShell(), "New Peer", "Failed to create the peer " + ap.getName() + ": "
					+ e.getLocalizedMessage());
			return;
		}
		super.okPressed();
	}
}
