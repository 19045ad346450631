/*
 * Shows the outcome of a two-way certificate check between this directory server and a peer.
 * verifyResult says whether the peer trusts this server's certificate, and peerVerifyResult says
 * whether this server trusts the peer's. The constructor picks the window title, which
 * configureShell applies later, and makes the shell resizable. createDialogArea lays out one row
 * per direction with a status icon, a message and a Details button that opens the full result in a
 * ShowCertVerificationResultDialog; the button bar holds only OK.
 */
package com.briritix.d3m.dialog;

import com.briritix.crypto.swig.VerifyResult;
import com.briritix.d3m.images.D3MImages;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.dialogs.ShowCertVerificationResultDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class VerifyCertInfoDialog extends Dialog {
	/**
	 * Default title; the constructor replaces it when either check failed, so one failure is
	 * enough to show "Verification Failed".
	 */
	private String title = "Verification Succeeded";
	private VerifyResult verifyResult;
	private VerifyResult peerVerifyResult;
	
	public VerifyCertInfoDialog(Shell parentShell, VerifyResult verifyResult, VerifyResult peerVerifyResult) {
		super(parentShell);
		if (verifyResult.failed() || peerVerifyResult.failed()) {
			title = "Verification Failed";
		}
		this.verifyResult = verifyResult;
		this.peerVerifyResult = peerVerifyResult;
		// Adds SWT.RESIZE to the inherited style flags rather than replacing them, so the default
		// dialog trim is kept.
		setShellStyle(getShellStyle() | SWT.RESIZE );
	}

	@Override
	protected void configureShell(Shell newShell)  {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override 
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the inherited button bar so OK, marked as the default button, is the only
		// button shown.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,true);
	}

	@Override
    protected Control createDialogArea(Composite parent)  {
        Composite composite = (Composite)super.createDialogArea(parent);
        final GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        Composite gridComposite = new Composite(composite, SWT.NONE);
        // Three columns of unequal width, so each trio of icon, message and Details button fills
        // exactly one row, in the order the widgets are created.
        GridLayout gl = new GridLayout(3,false);
        gridComposite.setLayout(gl);
        gridComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        
        
        Label selfIconLabel = new VLabel(gridComposite, SWT.NONE);
        // The icon and the wording both come from failed(), so when the peer rejected the
        // certificate the first row shows the error icon and reads "...does not trust this
        // directory server's certificate".
        selfIconLabel.setImage(verifyResult.failed() ? D3MImages.p12ErrorIcon : D3MImages.p12Icon);
        Label selfMsgLabel = new VLabel(gridComposite, SWT.NONE);
        selfMsgLabel.setText("The peer directory server " + ((verifyResult.failed() ? "does not trust": "trusts")) + " this directory server's certificate");
        Button selfMsgDetailBtn =  new Button(gridComposite, SWT.PUSH);
        selfMsgDetailBtn.setText("Details");
        selfMsgDetailBtn.setToolTipText("Display the detailed verification result of verifying this directory server's certificate with the peer directory server");
        selfMsgDetailBtn.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		// Opens the detail dialog over this dialog's shell; a new one is created on each
        		// click.
        		new ShowCertVerificationResultDialog(getShell(), verifyResult).open();
        	}
        });
        selfMsgDetailBtn.setEnabled(verifyResult != null);
        
        Label peerIconLabel = new VLabel(gridComposite, SWT.NONE);
        peerIconLabel.setImage(peerVerifyResult.failed() ? D3MImages.p12ErrorIcon : D3MImages.p12Icon);
        Label peerMsgLabel = new VLabel(gridComposite, SWT.NONE);
        peerMsgLabel.setText("This directory server " + ((peerVerifyResult.failed() ? "does not trust": "trusts")) + " the peer directory server's certificate");
        Button peerMsgDetailBtn =  new Button(gridComposite, SWT.PUSH);
        peerMsgDetailBtn.setText("Details");
        peerMsgDetailBtn.setToolTipText("Display the detailed verification result of verifying the peer directory server's certificate with this directory server");
        peerMsgDetailBtn.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		new ShowCertVerificationResultDialog(getShell(), peerVerifyResult).open();
        	}
        });
        peerMsgDetailBtn.setEnabled(peerVerifyResult != null);
        return composite;
    }
	
}
