/*
 * Lets the user pick password-hash comparators from the list the DSA supports, shown as
 * checkboxes. comparatorMap mirrors each checkbox by name, and computeComparatorsFlags rebuilds
 * comparatorsConfigured from it once the area is built and after every click. When the DSA
 * supports none, the configured comparators are shown checked but disabled, and the list is not
 * touched.
 */
package com.briritix.d3m.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PwdPolicyHashSchemeComparatorsDialog extends Dialog {
	private List<String> comparatorsConfigured;
	private List<String> dsaSupportedComparators;
	/**
	 * Checked state per supported comparator name, filled only in the editable branch.
	 */
	private Map<String, Boolean> comparatorMap = new HashMap<String, Boolean>();

	public PwdPolicyHashSchemeComparatorsDialog(Shell parent,
			List<String> comparatorsConfigured,
			List<String> dsaSupportedComparators) {
		super(parent);
		this.comparatorsConfigured = comparatorsConfigured;
		this.dsaSupportedComparators = dsaSupportedComparators;
	}

	/**
	 * Before the dialog area exists, this returns the list given to the constructor. After that,
	 * it returns the list rebuilt from the checkboxes, or null; in the read-only case (no
	 * supported comparators) the configured list stays as it was.
	 */
	public List<String> getPwdSchemeComparators() {
		return comparatorsConfigured;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Password Policy Hash Scheme Comparators");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		area.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL
				| GridData.GRAB_HORIZONTAL));
		int style = SWT.CHECK;

		if (dsaSupportedComparators == null
				|| dsaSupportedComparators.size() == 0) {
			style = style | SWT.READ_ONLY;
			if (comparatorsConfigured != null
					&& comparatorsConfigured.size() > 0) {
				for (final String comparator : comparatorsConfigured) {
					Button b = new Button(area, style);
					b.setText(comparator);
					b.setSelection(true);
					// READ_ONLY does not apply to check buttons; a disabled box can't be toggled.
					b.setEnabled(false);
				}
			}
		} else {
			for (final String comparator : dsaSupportedComparators) {
				final Button b = new Button(area, style);
				b.setText(comparator);
				// Every supported name gets an entry, false unless it is already configured.
				comparatorMap.put(comparator, false);
				// Configured names that are not in the supported list get no checkbox. Example:
				// supported [A, B, C] and configured [C, X] show C checked, and the rebuild at the
				// end of this branch leaves comparatorsConfigured as [C].
				if (comparatorsConfigured != null && comparatorsConfigured.contains(comparator)) {
					b.setSelection(true);
					comparatorMap.put(comparator, true);
				}
				b.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						 comparatorMap.put(comparator, b.getSelection());
						 computeComparatorsFlags();
					}
				});
			}
			// Rebuilds once right away, so the result reflects the checkboxes even if the user
			// never clicks.
			computeComparatorsFlags();
		}
		return area;
	}

	/**
	 * Walks the supported list rather than the map, so the result keeps the DSA's order, not
	 * HashMap order.
	 */
	private void computeComparatorsFlags() {
		boolean oneConfigured = false;
		comparatorsConfigured = new ArrayList<String>();
		if (dsaSupportedComparators != null) {
			for (final String comparator : dsaSupportedComparators) {
				Boolean value = comparatorMap.get(comparator);
				if (value != null && value) {
					oneConfigured = true;
					comparatorsConfigured.add(comparator);
				}
			}
		}
		// With nothing checked the result is null, not an empty list.
		if (!oneConfigured) {
			comparatorsConfigured = null;
		}
	}
}
