/*
 * Builds labelled SWT form controls on two-column GridLayouts: tabs, labels, status icons, text
 * fields, combos, spinners and interval inputs. Many factories add either a label cell plus a
 * control cell, or one control spanning both columns, so each call fills a whole row. createTab or
 * createGeneralComposite supply a parent that the other methods fill. GridLayout places children
 * in creation order, so the order of calls sets the order of rows. Some methods build on others:
 * createIntegerText uses createPair, and createGroup uses createGroupLabel and then createLabel.
 */
package com.briritix.d3m.widgets;

import com.briritix.d3m.D3MUtil;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.StyledBrowser;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.time.ValidityInterval;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class Widgets {
	
	/**
	 * Decides whether createTab returns the tab's own composite or a scrolling composite created
	 * inside it.
	 */
	public static enum ScrollType {
		NONE, VERTICAL_ONLY, BOTH;
	}

	public static Composite createTab(final TabFolder tabFolder, final String tabName,
			final ScrollType scrollType) {
		final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);

		tabItem.setText(tabName);
		final Composite mainComposite = new Composite(tabFolder, SWT.NONE);
		// With NONE the tab composite is itself the two-column form parent; otherwise it gets a
		// single-column layout that holds only the scrolling wrapper created below.
		if (scrollType == ScrollType.NONE) {
			mainComposite.setLayout(new GridLayout(2, false));
		} else {
			mainComposite.setLayout(new GridLayout());
		}
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Without setControl the tab would show nothing when it is selected.
		tabItem.setControl(mainComposite);

		// Callers must add their widgets to the returned composite, which for the scrolling types
		// is a child of the tab's control rather than the control itself.
		if (scrollType == ScrollType.VERTICAL_ONLY) {
			return SWTUtil.createCompositeWithScrollBars(mainComposite, 2);
		} else if (scrollType == ScrollType.BOTH) {
			return SWTUtil.createCompositeWithBothScrollBars(mainComposite, 2, SWT.NONE);
		} else {
			return mainComposite;
		}
	}

	/**
	 * This label does not grab horizontal space, so the control in the next cell of the row takes
	 * the extra width; createRightLabel grabs it instead.
	 */
	public static VLabel createLeftLabel(final Composite composite, final String string) {
		final VLabel vlabel = new VLabel(composite, SWT.WRAP);
		vlabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		vlabel.setText(string);
		return vlabel;
	}

	public static VLabel createRightLabel(final Composite composite, final String string) {
		final VLabel vlabel = new VLabel(composite, SWT.WRAP);
		vlabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		vlabel.setText(string);
		return vlabel;
	}

	public static VLabel createLabel(final Composite composite, final String labelString) {
		final VLabel vlabel = new VLabel(composite, SWT.WRAP);
		// Spans both columns, so it takes a full row by itself.
		vlabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		vlabel.setText(labelString);
		return vlabel;
	}

	public static VLabel createImage(final Composite composite, final boolean type) {
		final VLabel vlabel = new VLabel(composite, SWT.NONE);
		vlabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// true selects the error triangle and false the warning triangle.
		vlabel.setImage(Icon.get("common/"
				+ (type ? "error_triangle_16" : "warning_triangle_16")
				+ ".png"));
		return vlabel;
	}

	public static StyledBrowser createStyledBrowser(final Composite composite, final String text) {
		final StyledBrowser logBrowser = new StyledBrowser(composite, SWT.NONE);
		logBrowser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// With null text the browser stays empty and display() is not called.
		if (text != null) {
			logBrowser.addText(text);
			logBrowser.display();
		}
		return logBrowser;
	}

	/**
	 * A nested two-column grid with 8-pixel margins and 6-pixel spacing, filling and grabbing
	 * space in both directions inside its parent.
	 */
	public static Composite createGeneralComposite(final Composite parentComposite) {
		final Composite composite = new Composite(parentComposite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 8;
		gridLayout.marginHeight = 8;
		gridLayout.horizontalSpacing = 6;
		gridLayout.verticalSpacing = 6;
		composite.setLayout(gridLayout);
		return composite;
	}

	public static Text createPair(final Composite composite, final boolean editable,
			final String labelString, final String contentString) {
		final VLabel label = new VLabel(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText(labelString);
		final Text text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// SWT's Text.setText rejects null, so a null value is shown as an empty field.
		text.setText(contentString == null ? "" : contentString);
		if (!editable) {
			text.setEditable(false);
		}
		return text;
	}

	public static Text createIntegerText(final Composite composite, final boolean editable,
			final String labelString, final Integer integer, final int min, final int max) {
		final Text text = Widgets
				.createPair(composite, editable, labelString, D3MUtil.convertIntToStr(integer));
		// Input checking is delegated to DecimalVerifyListener with the given bounds; the label
		// and field come from createPair, so together they fill one row.
		text.addVerifyListener(new DecimalVerifyListener(min, max));
		return text;
	}

	public static GroupLabel createGroupLabel(final Composite composite, final String labelString) {
		// Failing here, before any widget exists, leaves no half-built row in the composite.
		if (labelString == null) {
			throw new NullPointerException("labelString may not be null");
		}
		final GroupLabel groupLabel = new GroupLabel(composite);
		groupLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		groupLabel.setText(labelString);
		return groupLabel;
	}

	public static VLabel createGroup(final Composite composite, final String groupLabel,
			final String labelString) {
		// Adds two full-width rows, a heading and then a wrapping label, and returns only the
		// label.
		Widgets.createGroupLabel(composite, groupLabel);
		return Widgets.createLabel(composite, labelString);
	}

	public static Button createCheckButton(final Composite composite, final String buttonString,
			final boolean checked) {
		final Button button = new Button(composite, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		button.setText(buttonString);
		button.setSelection(checked);
		return button;
	}

	public static Combo createCombo(final Composite composite, final String labelString) {
		Widgets.createLeftLabel(composite, labelString);
		// READ_ONLY limits the choice to the items the caller adds later; createEditableCombo
		// below leaves out this flag so that free text is allowed.
		final Combo combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	public static Combo createEditableCombo(final Composite composite, final String labelString) {
		Widgets.createLeftLabel(composite, labelString);
		final Combo combo = new Combo(composite, SWT.DROP_DOWN);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	public static Spinner createSpinner(final Composite composite, final String labelString,
			final int minimum, final int maximum, final int increment, final int selection) {
		final VLabel label = new VLabel(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label.setText(labelString);
		final Spinner spinner = new Spinner(composite, SWT.BORDER);
		spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Maximum first: a minimum not below the current maximum (100 at first) would be ignored.
		spinner.setMaximum(maximum);
		spinner.setMinimum(minimum);
		spinner.setIncrement(increment);
		// The selection is set after the bounds so that SWT clamps it into the new range rather
		// than the default one.
		spinner.setSelection(selection);
		return spinner;
	}

	public static IntervalTxt createInterval(final Composite composite, final String labelString,
			final Integer initial, final ValidityInterval.INTERVAL unit, final String info) {
		// The label takes the first cell and the IntervalTxt takes the second, which grabs the
		// extra width.
		Widgets.createLeftLabel(composite, labelString);
		// default to seconds when no unit is given
		final IntervalTxt intervalTxt = new IntervalTxt(composite,
				initial, info, unit == null ? ValidityInterval.INTERVAL.SECS : unit);
		intervalTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return intervalTxt;
	}
}
