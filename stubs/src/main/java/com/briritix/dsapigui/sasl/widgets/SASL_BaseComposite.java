// Stand-in for the maker's absent directory GUI library: layout helper for the SASL panels (left-hand labels of one fixed width).
package com.briritix.dsapigui.sasl.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SASL_BaseComposite {
	/** Width in pixels of the left-hand labels, so that labels in two-column grids line up. */
	static final int LABEL_WIDTH = 200;

	public static Label createFixedLengthLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint = Math.max(LABEL_WIDTH, label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		label.setLayoutData(gd);
		return label;
	}
}
