// Stand-in for the maker's absent SWT widget library: a Label whose wrapping text asks for a readable width instead of one long line.
package com.briritix.swt.widgets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VLabel extends Label {
	/** Widest preferred width of wrapping text, in average characters. */
	private static final int WRAP_CHARS = 80;

	public VLabel(Composite parent, int style) {
		super(parent, style);
	}

	/** Doubles every '&' so that it shows as itself rather than marking a mnemonic; null stays null. */
	public static String escapeAmpersands(String s) {
		return s == null ? null : s.replace("&", "&&");
	}

	/** With SWT.WRAP and no width given, long text is wrapped at about WRAP_CHARS characters. */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if ((getStyle() & SWT.WRAP) != 0 && wHint == SWT.DEFAULT) {
			GC gc = new GC(this);
			FontMetrics fm = gc.getFontMetrics();
			gc.dispose();
			int max = Dialog.convertWidthInCharsToPixels(fm, WRAP_CHARS);
			if (size.x > max) {
				size = super.computeSize(max, hHint, changed);
			}
		}
		return size;
	}

	@Override
	protected void checkSubclass() {
	}
}
