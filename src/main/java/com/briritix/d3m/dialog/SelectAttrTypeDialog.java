/*
 * Shows the attribute type names known to AttributeType in a sorted, scrollable single-selection
 * list and records the chosen one. Each selection builds an AttributeType from the selected name
 * into the public type field, which callers read after the dialog closes. OK stays enabled, so
 * type can still be null when OK is pressed, either with no selection or when the name fails to
 * parse.
 */
package com.briritix.d3m.dialog;

import com.briritix.dsapi.AttributeType;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class SelectAttrTypeDialog extends Dialog {
	
	Composite container = null;
	Button okButton = null;

	private List lbox = null;
	public AttributeType type = null;
	
	public SelectAttrTypeDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle());
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		container = (Composite) super.createDialogArea(parent);
		GridLayout glcontainer = new GridLayout();
		container.setLayout(glcontainer);

		// The list scrolls inside this composite; its minimum size is set after the items are
		// added so the scroll range covers all of them.
		final ScrolledComposite sc = new ScrolledComposite(container, SWT.V_SCROLL | SWT.BORDER);
		GridData scgd = new GridData(GridData.FILL, GridData.FILL, true, true);
		sc.setLayoutData(scgd);
		sc.setExpandVertical(true);
		sc.setExpandHorizontal(true);

		lbox = new List(sc, SWT.SINGLE);
		GridData lboxLd = new GridData(GridData.FILL, GridData.FILL, true, true);
		lbox.setLayoutData(lboxLd);
		lbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final int selIdx = lbox.getSelectionIndex();
				AttributeType at = null;
				if (selIdx != -1) {
					// Scrolls the list so the selected entry is at the top.
					lbox.setTopIndex(selIdx);
					final String typeName = lbox.getItem(selIdx);
					try {
						at = new AttributeType(typeName);
					} catch (Exception e1) {
						at = null;
					}
				}
				SelectAttrTypeDialog.this.type = at;
			}
			
		});
		lbox.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
			}
		});
		
		// init list
		{
			// The completions for an empty prefix are used as the set of type names and sorted
			// case-insensitively before display.
			final String[] allTypes = AttributeType.getCompletions("");
			// sort all attribute types
			Arrays.sort(allTypes, String.CASE_INSENSITIVE_ORDER);
			
			sc.setContent(lbox);
			lbox.setItems(allTypes);
			// Minimum size comes from the list's preferred size with all items in place; computing
			// it before setItems would give too small a scroll range.
			sc.setMinSize(lbox.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			
		}
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okButton.setEnabled(true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	static final Comparator<String> cmp_insens = new Comparator<String>() {
		public int compare(String t1, String t2) {
			// Orders by the lower-cased strings, so "CN" and "cn" compare equal.
			return t1.toLowerCase().compareTo(t2.toLowerCase());
		}
	};
	/**
	 * Prefers the alias when it is shorter, or the same length and earlier ignoring case;
	 * otherwise, or with no alias, returns s. Example: if getAlias returns "cn" for "commonName",
	 * the result is "cn".
	 */
	static private String getShortName(String s) {
		final String alias = AttributeType.getAlias(s);
		if (alias != null) {
			if (alias.length() < s.length()
				|| (alias.length() == s.length() && (alias.compareToIgnoreCase(s) < 0))) {
				return alias;
			}
		}
		return s;
	}
	
	protected Point getInitialSize() {
		int w = convertWidthInCharsToPixels(48);
		// Square window, 48 average character widths on each side.
		return new Point(w, w);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select attribute type");
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}
}
