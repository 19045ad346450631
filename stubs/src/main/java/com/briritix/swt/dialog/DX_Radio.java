// Stand-in for the maker's absent SWT dialog library: a question with one radio button per option in an ExtensibleDialog.
package com.briritix.swt.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class DX_Radio extends ExtensibleDialog.DialogExtension {
	private final String label;
	private final String[] options;
	private Button[] buttons = new Button[0];
	private int result;

	/** initialIndex: the option selected at first, and the result until OK is pressed. */
	public DX_Radio(ExtensibleDialog parent, String label, String[] options, int initialIndex) {
		super(parent);
		this.label = label;
		this.options = options != null ? options : new String[0];
		this.result = initialIndex;
	}

	@Override
	public void createWidgets(Composite addToMe) {
		Group group = new Group(addToMe, SWT.NONE);
		group.setText(label != null ? label : "");
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		buttons = new Button[options.length];
		for (int i = 0; i < options.length; i++) {
			buttons[i] = new Button(group, SWT.RADIO);
			buttons[i].setText(options[i]);
			buttons[i].setSelection(i == result);
		}
	}

	@Override
	protected boolean captureValues() {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].getSelection()) {
				result = i;
			}
		}
		return true;
	}

	/** The index of the option selected when OK was pressed. */
	public int getResult() {
		return result;
	}
}
