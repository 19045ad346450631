// Stand-in for the maker's absent log-configuration library: a modal dialog editing a log stream's name and program; it does not change the stream.
package com.briritix.logconfig.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.logconfig.stream.BaseLogStream;

public class RenameStreamDialog extends Dialog {
	private Text nameText;
	private Text programText;
	private Label errorLabel;

	private String streamName;
	private String progName;

	public RenameStreamDialog(Shell parent, BaseLogStream stream) {
		super(parent);
		streamName = stream == null ? "" : stream.getStreamName();
		progName = stream == null || stream.getProgramName() == null ? "" : stream.getProgramName();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Rename Log Stream");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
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
		programText.setText(progName);

		errorLabel = new Label(c, SWT.WRAP);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
	}

	/** An empty name is refused: OK is disabled. */
	private void validate() {
		Button ok = getButton(IDialogConstants.OK_ID);
		boolean valid = !nameText.getText().isBlank();
		if (ok != null) {
			ok.setEnabled(valid);
		}
		errorLabel.setText(valid ? " " : "The stream name must not be empty.");
	}

	@Override
	protected void okPressed() {
		if (nameText.getText().isBlank()) {
			return;
		}
		streamName = nameText.getText().trim();
		progName = programText.getText().trim();
		super.okPressed();
	}

	/** The name entered (the stream's name until OK is pressed). */
	public String getStreamName() {
		return streamName;
	}

	/** The program entered, blank for none. */
	public String getProgName() {
		return progName;
	}
}
