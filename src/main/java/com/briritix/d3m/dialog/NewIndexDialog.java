/*
 * Collects an attribute type and an index match type for a new index. Typing in the attribute
 * field runs attrTypeModifyListener, which autocompletes the text through
 * AttributeType.getCompletions and then tries to build an AttributeType from it. On success it
 * stores the result in attrType and enables OK; on failure it clears attrType, disables OK and
 * shows error colours. The match combo writes matchType on each user selection, and callers read
 * the public attrType and matchType fields after the dialog closes.
 */
package com.briritix.d3m.dialog;

import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.config.IndexEntry;
import com.briritix.swt.SWTUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NewIndexDialog extends Dialog {

	public AttributeType attrType = null;
	{
		// Instance initializers run in textual order and the declaration below has no initializer,
		// so matchType starts as EQUALITY_MATCH even if the user never touches the match combo.
		matchType = IndexEntry.IndexMatchType.EQUALITY_MATCH;
	}
	public IndexEntry.IndexMatchType matchType;

	private CCombo attrTypeCombo = null;
	private Button okBtn = null;
	
	public NewIndexDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 8;
		gl.verticalSpacing = 8;
		gl.marginWidth = 8;
		gl.marginHeight = 8;
		gl.numColumns = 2;
		container.setLayout(gl);
		
		Widgets.createLeftLabel(container, "Attribute type");
		attrTypeCombo = new CCombo(container, SWT.BORDER);
		attrTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The field starts in the error state set further down, and OK starts disabled, until an
		// edit yields a valid type.
		attrTypeCombo.addModifyListener(attrTypeModifyListener);

		Widgets.createLeftLabel(container, "Match type");
		final Combo matchTypecombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		matchTypecombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (IndexEntry.IndexMatchType matchtype : IndexEntry.IndexMatchType.values()) {
			// UNKNOWN_MATCH is left out of the choices; the remaining names are added in enum
			// order.
			if (matchtype != IndexEntry.IndexMatchType.UNKNOWN_MATCH) matchTypecombo.add(matchtype.toString());
		}

		matchTypecombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				matchType = IndexEntry.IndexMatchType.values()[matchTypecombo.getSelectionIndex()];
			};
		});
		
		// Selecting index 0 from code does not fire widgetSelected, so matchType keeps its
		// initializer value here.
		matchTypecombo.select(0);

		SWTUtil.showErrorColors(attrTypeCombo, true, false);
		attrTypeCombo.setToolTipText("Invalid attribute type");
		
		return container;
	}
	
	private ModifyListener attrTypeModifyListener = new ModifyListener() {		
		public void modifyText(final ModifyEvent e) {
			// The listener detaches itself while it rewrites the text, so the setText and setItems
			// calls below don't re-enter modifyText; it is attached again at the end.
			attrTypeCombo.removeModifyListener(attrTypeModifyListener);
			String attrText = attrTypeCombo.getText();
			String[] comp = AttributeType.getCompletions(attrText);
			// With exactly one completion that differs from the text other than by case, the text
			// is replaced by it, so a unique prefix fills in the full name; with several, they
			// become the dropdown items; with none, the text is validated as typed.
			if (comp.length > 0) {
				if (comp.length == 1) {
					if (!attrText.equalsIgnoreCase(comp[0])) {
						attrTypeCombo.setText(comp[0]);
					}
				}
				else {
					attrTypeCombo.setItems(comp);
				}
			}
			// The text is read again after completion so validation sees what the field now shows.
			attrText = attrTypeCombo.getText();
			attrTypeCombo.clearSelection();
			try {
				attrType = new AttributeType(attrText);
				// okBtn is created in createButtonsForButtonBar, which JFace runs after
				// createDialogArea, so it exists by the time the user edits the field.
				okBtn.setEnabled(true);
				SWTUtil.showErrorColors(attrTypeCombo, false, false);
				attrTypeCombo.setToolTipText("");
			}
			catch (BadAttributeTypeException err) {
				attrType = null;
				okBtn.setEnabled(false);
				SWTUtil.showErrorColors(attrTypeCombo, true, false);
				attrTypeCombo.setToolTipText("Invalid attribute type");
			}

			attrTypeCombo.addModifyListener(attrTypeModifyListener);
		}
	};

	protected Point getInitialSize() {
		// Width is 48 average character widths; the height is what the shell needs at that width.
		int w = convertWidthInCharsToPixels(48);
		return getShell().computeSize(w, SWT.DEFAULT);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("New index");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okBtn = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okBtn.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
}
