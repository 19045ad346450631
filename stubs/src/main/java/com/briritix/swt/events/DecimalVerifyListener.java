// Stand-in for the maker's absent SWT library: lets only whole decimal numbers (up to a maximum) be typed into a Text or Combo.
package com.briritix.swt.events;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public class DecimalVerifyListener implements VerifyListener {
	private final int min;
	private final long max;

	/** Numbers from min up, with no upper bound; a minus sign may be typed only when min is negative. */
	public DecimalVerifyListener(int min) {
		this.min = min;
		this.max = Long.MAX_VALUE;
	}

	/**
	 * Numbers from min to max. Edits giving a value above max are refused; a value below min is let through
	 * (it may be the start of a longer number), so callers check the range of the final value.
	 */
	public DecimalVerifyListener(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public void verifyText(VerifyEvent e) {
		String old;
		if (e.widget instanceof Text) {
			old = ((Text) e.widget).getText();
		} else if (e.widget instanceof Combo) {
			old = ((Combo) e.widget).getText();
		} else {
			e.doit = e.text.matches("[0-9]*");
			return;
		}
		int start = Math.max(0, Math.min(e.start, old.length()));
		int end = Math.max(start, Math.min(e.end, old.length()));
		String result = old.substring(0, start) + e.text + old.substring(end);
		e.doit = acceptable(result);
	}

	private boolean acceptable(String s) {
		if (s.isEmpty()) {
			return true;
		}
		String digits = s;
		if (s.charAt(0) == '-') {
			if (min >= 0) {
				return false;
			}
			digits = s.substring(1);
			if (digits.isEmpty()) {
				return true;
			}
		}
		if (!digits.matches("[0-9]+")) {
			return false;
		}
		// Leading zeros do not count towards the size of the value.
		String significant = digits.replaceFirst("^0+(?=.)", "");
		if (significant.length() > 18) {
			return false;
		}
		long value = Long.parseLong(s.charAt(0) == '-' ? "-" + significant : significant);
		return value <= max;
	}
}
