// Stand-in for the maker's absent directory GUI library: asks for the DN of a new failover group (writes nothing itself).
package com.briritix.dsapigui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.DN;

public class SetupFailoverDialog extends Dialog {
	private final DN thisDsaDN;
	private Text dnText;
	private Label errorLabel;
	private DN groupDN;

	public SetupFailoverDialog(Shell parent, DN thisDsaDN) {
		super(parent);
		this.thisDsaDN = thisDsaDN;
	}

	/** The group DN entered (after OK). */
	public DN getGroupDN() {
		return groupDN;
	}

	@Override
	protected void configureShell(Shell s) {
		super.configureShell(s);
		s.setText("Create Failover Group");
	}

	/** A sibling of this DSA's entry, as a suggestion. */
	private String suggestion() {
		if (thisDsaDN == null) return "";
		try {
			String parent = new com.unboundid.ldap.sdk.DN(thisDsaDN.toString()).getParentString();
			return parent == null || parent.isEmpty() ? "cn=Failover Group" : "cn=Failover Group," + parent;
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label intro = new Label(area, SWT.WRAP);
		intro.setText("This directory server (" + thisDsaDN + ") becomes the master of a new failover group.");
		intro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(area, SWT.NONE).setText("Failover group DN:");
		dnText = new Text(area, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 350;
		dnText.setLayoutData(gd);
		dnText.setText(suggestion());
		errorLabel = new Label(area, SWT.NONE);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		dnText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
	}

	private void validate() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok == null) return;
		groupDN = null;
		String text = dnText.getText().trim();
		String msg = null;
		if (text.isEmpty()) {
			msg = "Enter the DN of the failover group";
		} else {
			try {
				groupDN = new DN(text);
				if (groupDN.equals(thisDsaDN)) {
					groupDN = null;
					msg = "The group needs a DN of its own";
				}
			} catch (Exception e) {
				msg = "Not a valid DN: " + e.getMessage();
			}
		}
		errorLabel.setText(msg == null ? "" : msg);
		ok.setEnabled(msg == null);
	}

	@Override
	protected void okPressed() {
		validate();
		if (groupDN != null) super.okPressed();
	}
}
