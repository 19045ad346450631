// Stand-in for the maker's absent directory GUI library: what its input dialogs share (an error line under the fields; OK only while the input has no problem).
package com.briritix.dsapigui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class CheckedDialog extends Dialog {
	private Label errorLabel;

	protected CheckedDialog(Shell parent) {
		super(parent);
	}

	/** What is wrong with the input, or null. */
	protected abstract String problem();

	/** A label and a text field of the given width that re-checks the input when edited. */
	protected Text textRow(Composite area, String label, int width) {
		new Label(area, SWT.NONE).setText(label);
		Text text = new Text(area, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = width;
		text.setLayoutData(gd);
		text.addModifyListener(e -> validate());
		return text;
	}

	/** The error line, across span columns. */
	protected void errorRow(Composite area, int span) {
		errorLabel = new Label(area, SWT.NONE);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
	}

	protected void validate() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok == null) return;
		String msg = problem();
		errorLabel.setText(msg == null ? "" : msg);
		ok.setEnabled(msg == null);
	}
}
