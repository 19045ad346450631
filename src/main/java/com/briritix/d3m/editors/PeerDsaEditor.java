/*
 * Lists every peer directory server entry known to the connected server and shows the selected one
 * in a PeerDSAProperties panel. redisplay rebuilds the list and keeps the previous selection when
 * its DN still has an entry, otherwise it falls back to the first entry. apply commits the
 * selected entry, and postApply can then start a background task that opens a session to the peer
 * and rewrites the peer's entry for this server with reverse authentication data for DSP and DISP.
 * remove deletes the selected entry in the background and redisplays once that is done.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MNonTaskUtil;
import com.briritix.d3m.D3MTask;
import com.briritix.d3m.DSAContext;
import com.briritix.d3m.DSAContextManager;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerEntry;
import com.briritix.dsapi.config.PeerManager;
import com.briritix.dsapi.config.Protocol;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.util.BriritixUtil;

import org.eclipse.swt.widgets.Composite;

public class PeerDsaEditor extends D3MEditor<PeerEntry> {

	private PeerDSAProperties peerDSAProperties;

	public PeerDsaEditor(Composite parent, DSAContext dsaContext) {
		super(parent, dsaContext, false);
		
		createRightContents(0);
	}

	@Override
	void fillRightContents() {
		peerDSAProperties = new PeerDSAProperties(this);
	}
	
	@Override
	void reset() {
		try {
			// Reloads the selected entry from configuration, then refreshes the panel so it shows
			// the reloaded values.
			currentSelected.load(null);
		} catch (ConfigOpFailedException e) {
			throw logger.unexpected(e);
		}
		itemSelected();
	}

	@Override
	public void redisplay() {
		BriritixDirectorySession ds = dsaContext.getDS();
		PeerManager pm = ds.getConfigManager().getPeerManager();
		
		PeerEntry first = null;
		if (currentSelected != null) {
			// The entry is looked up again by DN so the list holds the manager's current object;
			// this yields null if that peer was deleted.
			first = pm.get(currentSelected.getDSADN());
		}
		listBrowser.clearAll();
		for (PeerEntry pe : pm.get().values()) {
			// When no previous selection survives, the first entry iterated becomes the selection.
			if (first == null) {
				first = pe;
			}
			listBrowser.addItem(pe);
		}
		
		currentSelected = first;
		if (currentSelected != null) {
			listBrowser.setSelected(currentSelected);
		} else {
			// With no entries left, the panel is refreshed directly since there is nothing to
			// select.
			itemSelected();
		}
		
	}

	@Override
	void itemSelected() {
		peerDSAProperties.updateControls();
	}

	@Override
	void apply() throws DSAPIException, D3MException {
		currentSelected.commit();
	}
	
	/**
	 * To post apply actions, where an update of remote peer takes place
	 */
	@Override
	public void postApply() {
		
		// The checkbox value is read before the panel is refreshed, so the refresh cannot change
		// which choice is acted on.
		final boolean updatePeer = peerDSAProperties.isUpdatePeer();
		peerDSAProperties.updateControls();
		if (!updatePeer) {
			return;
		}
		
		new D3MTask(getShell(), "Updating peer directory server", "Update peer directory server", false, true) {
			
			@Override
			public void d3mBGTask() throws DSAPIException, D3MException {
				DN peerDSA = currentSelected.getDSADN();
				
				// If the peer and local DSAs are same, it means we are managing ourselves
				if (BriritixUtil.checkEqualsWhenNull(dsaContext.getDS().getDirectoryServerDN(), peerDSA)) {
					return;
				}
				
				// For a peer in a failover group, only the group's actual master is updated; other
				// members are skipped.
				DN groupDN = FailoverGroups.getGroupOfDSA(peerDSA);
				if (groupDN != null) {
					if (!FailoverGroups.isActualMaster(groupDN, peerDSA)) {
						return;
					}
				}
				BriritixDirectorySession dsaSession = DSAContextManager.getSession(peerDSA, true);
				// The task stops unless the peer is already a managed context.
				if (!DSAContextManager.isExistingManagedContext(peerDSA)) {
					return;
				}
				
				// This is the peer's entry describing this server; if the peer has none, nothing
				// is changed there.
				PeerEntry pe = dsaSession.getConfigManager().getPeerManager().get(dsaContext.getDS().getDirectoryServerDN());
				if (pe != null) {
					// based on advanced mode, compute and set the reverse auth entries at the peer
					PeerAuthData dspData = ConfigUtil.computeReverseAuthData(pe, currentSelected, Protocol.DSP,
							!peerDSAProperties.isAdvancedModeSelected(Protocol.DSP));
					PeerAuthData dispData = ConfigUtil.computeReverseAuthData(pe, currentSelected, Protocol.DISP,
							!peerDSAProperties.isAdvancedModeSelected(Protocol.DISP));
					pe.setAuthInfo(Protocol.DSP, dspData);
					pe.setAuthInfo(Protocol.DISP, dispData);
					// Both protocols are set before a single commit on the peer.
					pe.commit();
				}
				
			}
		}.start();
	}
	
	@Override
	public void selectFunction(D3MNonTaskUtil.D3MFunction function, Object... args) {
		DN dsaDN = null;
		// Only a single argument that is a DN leads to a selection; any other arguments leave the
		// selection unchanged.
		if( args != null) {
			if(args.length == 1) {
				try {
					dsaDN = (DN) args[0];					
				} catch(ClassCastException cce) {
					// not a DN, nothing to select
				}
			}
		}
		
		if(dsaDN != null) {
			PeerEntry pe = dsaContext.getDS().getConfigManager().getPeerManager().get(dsaDN);
			listBrowser.setSelected(pe);				
		}
		
	}
	
	@Override
	public void remove() {
		new D3MTask(getShell(), "Deleting peer directory server", "Delete peer directory server", false, true) {
			
			@Override
			public void d3mBGTask() throws DSAPIException {
				// Deletes by DN on a background thread; the foreground step then rebuilds the list
				// and picks a new selection.
				dsaContext.getDS().getConfigManager().getPeerManager().delete(currentSelected.getDSADN());
			}
			
			@Override
			public void d3mFGTask() {
				redisplay();
			}
		}.start();
	}

}
