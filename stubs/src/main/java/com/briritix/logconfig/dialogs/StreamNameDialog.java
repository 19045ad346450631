// Stand-in for the maker's absent log-configuration library: what its stream dialogs share (a stream name and program; OK only with a name).
package com.briritix.logconfig.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapigui.dialog.CheckedDialog;

abstract class StreamNameDialog extends CheckedDialog {
	private final String noNameMessage;
	private Text nameText;
	private Text programText;

	String streamName = "";
	String program = "";

	StreamNameDialog(Shell parent, String noNameMessage) {
		super(parent);
		this.noNameMessage = noNameMessage;
	}

	/** A two-column grid in area with the name and program fields; the error row is added by errorRow(c, 2). */
	Composite nameAndProgram(Composite area) {
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		nameText = textRow(c, "Stream name:", 250);
		nameText.setText(streamName);

		new Label(c, SWT.NONE).setText("Program (optional):");
		programText = new Text(c, SWT.BORDER);
		programText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		programText.setText(program);
		return c;
	}

	/** OK is enabled only with a stream name. */
	@Override
	protected String problem() {
		return nameText.getText().isBlank() ? noNameMessage : null;
	}

	/** Reads the dialog's other widgets before it closes. */
	void readOthers() {
	}

	@Override
	protected void okPressed() {
		if (problem() != null) {
			return;
		}
		streamName = nameText.getText().trim();
		program = programText.getText().trim();
		readOthers();
		super.okPressed();
	}
}
