/*
 * Creates a VLabel in the parent with a bold font and passes text and layout data through to it.
 */
package com.briritix.d3m.widgets;

import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;

public class GroupLabel  {

	VLabel label_ = null;
	static Font font_ = null;
	

	public GroupLabel(Composite parent) {
		label_ = new VLabel(parent, SWT.NONE);
		// The bold font is built once from the first label's font, then shared by every later
		// instance.
		if (font_ == null)
			font_ = SWTResourceManager.getBoldFont(label_.getFont());
		label_.setFont(font_);
	}
	
	public void setText(String txt) {
		label_.setText(txt);
	}
	
	public void setLayoutData(Object data) {
		label_.setLayoutData(data);
	}

}
