// Stand-in for the maker's absent SWT dialog library: a paragraph of explanatory text in an ExtensibleDialog.
package com.briritix.swt.dialog;

import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_Label extends ExtensibleDialog.DialogExtension {
	private final String text;
	private final boolean bold;
	private final boolean noWrap;

	/**
	 * @param bold shows the text in bold
	 * @param noWrap keeps each line of the text on one line instead of wrapping it to the dialog's width
	 */
	public DX_Label(ExtensibleDialog parent, String text, boolean bold, boolean noWrap) {
		super(parent);
		this.text = text;
		this.bold = bold;
		this.noWrap = noWrap;
	}

	@Override
	public void createWidgets(Composite addToMe) {
		VLabel label = new VLabel(addToMe, noWrap ? SWT.NONE : SWT.WRAP);
		label.setText(text != null ? text : "");
		if (bold) {
			label.setFont(SWTResourceManager.getBoldFont(label.getFont()));
		}
		label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	}
}
