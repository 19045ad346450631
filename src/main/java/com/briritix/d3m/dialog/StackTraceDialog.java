/*
 * Shows a stack trace as read-only text, one frame per line, in a dialog with a single OK button.
 * The array passed to the constructor is read only when the dialog area is built.
 */
package com.briritix.d3m.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class StackTraceDialog extends Dialog {

	StackTraceElement[] trace = null;

	/**
	 * stackTrace must be non-null, because the dialog area iterates it. An empty array gives empty text.
	 */
	public StackTraceDialog(Shell shell, StackTraceElement[] stackTrace) {
		super(shell);
		trace = stackTrace;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();

		gl.horizontalSpacing = 12;
		gl.verticalSpacing = 12;
		gl.marginWidth = 12;
		gl.marginHeight = 12;
		container.setLayout(gl);

		Text traceText = new Text(container, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
		traceText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Each frame's toString is appended with a trailing newline, so the text ends with an
		// empty line.
		for (StackTraceElement s : trace) {
			traceText.append(s.toString() + "\n");
		}

		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, so the dialog has a single way to close from the button
		// bar.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	protected Point getInitialSize() {
		// 80 average character widths wide; the height is the shell's preferred height at that
		// width.
		int w = convertWidthInCharsToPixels(80);
		return getShell().computeSize(w, SWT.DEFAULT);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Error Stack Trace");
	}
}
