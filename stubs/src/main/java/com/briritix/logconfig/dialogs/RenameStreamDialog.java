// Stand-in for the maker's absent log-configuration library: a modal dialog editing a log stream's name and program; it does not change the stream.
package com.briritix.logconfig.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.briritix.logconfig.stream.BaseLogStream;

public class RenameStreamDialog extends StreamNameDialog {
	public RenameStreamDialog(Shell parent, BaseLogStream stream) {
		super(parent, "The stream name must not be empty.");
		streamName = stream == null ? "" : stream.getStreamName();
		program = stream == null || stream.getProgramName() == null ? "" : stream.getProgramName();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Rename Log Stream");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		errorRow(nameAndProgram(area), 2);
		return area;
	}

	/** The name entered (the stream's name until OK is pressed). */
	public String getStreamName() {
		return streamName;
	}

	/** The program entered, blank for none. */
	public String getProgName() {
		return program;
	}
}
