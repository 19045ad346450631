/*
 * Stacks two authentication-mode editors in one column: one for what this side sends to a peer DSA
 * and one for what it expects back. Each editor's update listener copies its current mode or modes
 * and password into this composite's fields, then forwards the change to one external listener.
 * setAuthData moves values the other way, from a PeerAuthData into the fields and then into both
 * editors. getAuthData builds a PeerAuthData from the fields only when both editors are valid.
 */
package com.briritix.d3m.widgets;

import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapigui.widgets.AuthModesComposite;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class AdvancedPeerDsaAuthComposite extends Composite {
	private AuthModesComposite sndPeerAuthComposite;
	private AuthModesComposite exPeerAuthComposite;

	private PeerAuthMode sndAuthMode;
	/**
	 * The list is cleared and refilled in place, never replaced, so the reference returned by
	 * getAuthModesIExpect reflects later edits.
	 */
	private List<PeerAuthMode> exAuthModes = new ArrayList<PeerAuthMode>();
	
	private String sndPwd = null;
	private String exPwd = null;

	private IChangeListener updateListener;
	
	/** 
	 * Constructs a composite
	 *
	 * @param parent a widget which will be the parent of the new instance (cannot be null)
	 * @param style the style of widget to construct
	 * @param authModes Authentication modes to be offered
	 */
	public AdvancedPeerDsaAuthComposite(Composite parent, final int style, List<PeerAuthMode> authModes) {
		super (parent, style);
		
		SWTUtil.setGridLayout(this, 1);
		sndPeerAuthComposite = new AuthModesComposite(this, SWT.NONE, "Password to send", "The password that will be sent for simple authentication", authModes, "Authentication parameters to send");
		sndPeerAuthComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sndPeerAuthComposite.setUpdateListener(new IChangeListener() {
			@Override
			public void updateOccurred() {
				sndPwd = sndPeerAuthComposite.getSimpleBindPassword();
				sndAuthMode = sndPeerAuthComposite.getPeerAuthMode();			    
				notifyListener();
			}
		});
		
		// An empty-text label placed between the two editors in the one-column grid.
		Widgets.createLabel(this, "");

		exPeerAuthComposite = new AuthModesComposite(this, SWT.NONE, "Password expected", "The password that we expect the remote DSA to send for simple authentication", authModes, "Authentication parameters to expect", true);
		exPeerAuthComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        exPeerAuthComposite.setUpdateListener(new IChangeListener() {
            @Override
            public void updateOccurred() {
                exPwd = exPeerAuthComposite.getSimpleBindPassword();
                // Clearing first stops modes deselected in the editor from lingering alongside the
                // new selection.
                exAuthModes.clear();
                exAuthModes.addAll(exPeerAuthComposite.getPeerAuthModes());
                notifyListener();
            }
        });
	}
	
	/**
	 * Only one listener is held; setUpdateListener replaces it, and a null listener means no
	 * notification.
	 */
	private void notifyListener() {
		if (updateListener != null) {
			updateListener.updateOccurred();
		}	    
    }

	public void setAuthData(PeerAuthData data) {
		// Null data resets all four fields; either way both editors are then refreshed from the
		// fields, so fields and widgets agree.
		if (data != null) {
			sndAuthMode = data.getAuthModeISend();
			exAuthModes.clear();
			exAuthModes.addAll(data.getAuthModesIExpect());
			sndPwd = data.getPasswordISend();
			exPwd = data.getPasswordIExpect();
		} else {
			sndAuthMode = null;
			exAuthModes.clear();
			sndPwd = null;
			exPwd = null;
		}
		sndPeerAuthComposite.setValues(sndAuthMode, sndPwd);
		exPeerAuthComposite.setValues(exAuthModes, exPwd);
	}
	
	public void setUpdateListener(IChangeListener updateListener) {
		this.updateListener = updateListener;
	}	
	
	public boolean isValid() {
		return sndPeerAuthComposite.isValid() &&exPeerAuthComposite.isValid();
	}
	
	public boolean isWarning() {
		return sndPeerAuthComposite.isWarning() || exPeerAuthComposite.isWarning();
	}

	public PeerAuthData getAuthData() {
        // Returns null rather than partial data when either editor is invalid; warnings alone do
        // not block it.
        return isValid() ? new PeerAuthData(sndAuthMode, exAuthModes, sndPwd, exPwd) : null;
	}

	public PeerAuthMode getAuthModeISend() {
		return sndAuthMode;
	}
	
	public String getPwdISend() {
		return sndPwd;
	}

	public String getPwdIExpect() {
		return exPwd;
	}
	
	public List<PeerAuthMode> getAuthModesIExpect() {
		return exAuthModes;
	}

	/**
	 * Applied to both editors so the send and expect sides offer the same choices.
	 */
	public void setX509Enabled(boolean enabled) {
	    sndPeerAuthComposite.setX509Enabled(enabled);
	    exPeerAuthComposite.setX509Enabled(enabled);
    }
	
};
