// Stand-in for the maker's absent SWT dialog library: asks for a number of seconds, with an explanation.
package com.briritix.swt.dialog;

import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NumSecondsDialog extends Dialog {
	private final String message;
	private int numSeconds;
	private Text text;

	/** initialSeconds: the number shown at first, and the result until OK is pressed. */
	public NumSecondsDialog(Shell parent, int initialSeconds, String message) {
		super(parent);
		this.numSeconds = initialSeconds;
		this.message = message;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Number of Seconds");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (message != null) {
			VLabel m = new VLabel(area, SWT.WRAP);
			m.setText(message);
			m.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		}
		Composite row = new Composite(area, SWT.NONE);
		row.setLayout(new GridLayout(2, false));
		new Label(row, SWT.NONE).setText("Seconds:");
		text = new Text(row, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint = convertWidthInCharsToPixels(12);
		text.setLayoutData(gd);
		text.setText(Integer.toString(Math.max(numSeconds, 0)));
		text.addVerifyListener(new DecimalVerifyListener(0, Integer.MAX_VALUE));
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getButton(IDialogConstants.OK_ID).setEnabled(!text.getText().isEmpty());
			}
		});
		return area;
	}

	@Override
	protected void okPressed() {
		try {
			numSeconds = Integer.parseInt(text.getText().trim());
		} catch (NumberFormatException e) {
			return;
		}
		super.okPressed();
	}

	/** The number entered when OK was pressed. */
	public int getNumSeconds() {
		return numSeconds;
	}
}
