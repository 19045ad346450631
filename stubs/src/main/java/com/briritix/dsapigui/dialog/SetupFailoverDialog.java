// Stand-in for the maker's absent directory GUI library: asks for the DN of a new failover group (writes nothing itself).
package com.briritix.dsapigui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.DN;

public class SetupFailoverDialog extends CheckedDialog {
	private final DN thisDsaDN;
	private Text dnText;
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
		dnText = textRow(area, "Failover group DN:", 350);
		dnText.setText(suggestion());
		errorRow(area, 2);
		return area;
	}

	/** Sets groupDN when the text is a DN the group may have. */
	@Override
	protected String problem() {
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
		return msg;
	}

	@Override
	protected void okPressed() {
		validate();
		if (groupDN != null) super.okPressed();
	}
}
