// Stand-in for the maker's absent log-configuration library: what its stream dialogs share (a stream name and program; OK only with a name).
package com.briritix.logconfig.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

abstract class StreamNameDialog extends Dialog {
	private final String noNameMessage;
	private Text nameText;
	private Text programText;
	private Label errorLabel;

	String streamName = "";
	String program = "";

	StreamNameDialog(Shell parent, String noNameMessage) {
		super(parent);
		this.noNameMessage = noNameMessage;
	}

	/** A two-column grid in area with the name and program fields; the error row is added by errorRow. */
	Composite nameAndProgram(Composite area) {
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(c, SWT.NONE).setText("Stream name:");
		nameText = new Text(c, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 250;
		nameText.setLayoutData(gd);
		nameText.setText(streamName);
		nameText.addModifyListener(e -> validate());

		new Label(c, SWT.NONE).setText("Program (optional):");
		programText = new Text(c, SWT.BORDER);
		programText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		programText.setText(program);
		return c;
	}

	void errorRow(Composite c) {
		errorLabel = new Label(c, SWT.WRAP);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
	}

	/** OK is enabled only with a stream name. */
	private void validate() {
		Button ok = getButton(IDialogConstants.OK_ID);
		boolean valid = !nameText.getText().isBlank();
		if (ok != null) {
			ok.setEnabled(valid);
		}
		errorLabel.setText(valid ? " " : noNameMessage);
	}

	/** Reads the dialog's other widgets before it closes. */
	void readOthers() {
	}

	@Override
	protected void okPressed() {
		if (nameText.getText().isBlank()) {
			return;
		}
		streamName = nameText.getText().trim();
		program = programText.getText().trim();
		readOthers();
		super.okPressed();
	}
}
