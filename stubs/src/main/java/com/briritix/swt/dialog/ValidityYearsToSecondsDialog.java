// Stand-in for the maker's absent SWT dialog library: edits a duration held in seconds, one field per time unit.
package com.briritix.swt.dialog;

import com.briritix.util.time.ValidityInterval.INTERVAL;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class ValidityYearsToSecondsDialog extends Dialog {
	private final String title;
	/** The units offered, largest first. */
	private final List<INTERVAL> units = new ArrayList<INTERVAL>();
	private final List<Spinner> spinners = new ArrayList<Spinner>();
	private int numSeconds;

	/**
	 * @param initialSeconds the duration shown at first, and the result until OK is pressed
	 * @param largestUnit the largest unit offered (the whole duration above it is counted in this unit)
	 * @param minimumUnit the smallest unit offered; a rest below it is dropped
	 */
	public ValidityYearsToSecondsDialog(Shell parent, int initialSeconds, String title, INTERVAL largestUnit,
			INTERVAL minimumUnit) {
		super(parent);
		this.title = title;
		this.numSeconds = Math.max(initialSeconds, 0);
		INTERVAL low = minimumUnit != null ? minimumUnit : INTERVAL.SECS;
		INTERVAL high = largestUnit != null ? largestUnit : INTERVAL.values()[INTERVAL.values().length - 1];
		if (high.getSeconds() < low.getSeconds()) {
			high = low;
		}
		for (INTERVAL u : INTERVAL.values()) {
			if (u.getSeconds() >= low.getSeconds() && u.getSeconds() <= high.getSeconds()) {
				units.add(0, u);
			}
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite grid = new Composite(area, SWT.NONE);
		grid.setLayout(new GridLayout(2, false));
		grid.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		long rest = numSeconds;
		for (int i = 0; i < units.size(); i++) {
			INTERVAL u = units.get(i);
			long size = u.getSeconds();
			long amount = rest / size;
			rest %= size;
			new Label(grid, SWT.NONE).setText(unitName(u) + ":");
			Spinner s = new Spinner(grid, SWT.BORDER);
			// The largest unit holds everything above it; a smaller one at most what fits below the next larger.
			int max = i == 0 ? (int) (Integer.MAX_VALUE / size) : (int) (units.get(i - 1).getSeconds() / size - 1);
			s.setValues((int) Math.min(amount, max), 0, max, 0, 1, 10);
			s.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			spinners.add(s);
		}
		return area;
	}

	private static String unitName(INTERVAL u) {
		String n = u.name().toLowerCase();
		if (n.equals("secs")) {
			n = "seconds";
		} else if (n.equals("mins")) {
			n = "minutes";
		}
		return Character.toUpperCase(n.charAt(0)) + n.substring(1);
	}

	@Override
	protected void okPressed() {
		long total = 0;
		for (int i = 0; i < units.size(); i++) {
			total += spinners.get(i).getSelection() * units.get(i).getSeconds();
		}
		numSeconds = (int) Math.min(total, Integer.MAX_VALUE);
		super.okPressed();
	}

	/** The duration in seconds when OK was pressed. */
	public int getNumSeconds() {
		return numSeconds;
	}
}
