package com.briritix.d3m.editors;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.SupplierAgreement;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SupplierAgreementProperties extends ShadowAgreementProperties {

	private Button forbidButton;
	private static final String forbidTotalTT = "Whether the supplier is prevented from sending total updates";

	private SupplierAgreement supplierAgreement;

	/**
	 * Supplier agreement view GUI.
	 *
	 * @param d3mEditor
	 * Parent GUI panel.
	 */
	public SupplierAgreementProperties(D3MEditor<?> d3mEditor) {
		super(d3mEditor);
	}

	/**
	 * Adds supplier-specific widgets to the 'Attributes' tab folder.
	 */
	void addWidgets() {
		// The button is placed in attributesComposite, so that composite must exist before this
		// runs.
		forbidButton = Widgets.createCheckButton(attributesComposite, "Forbid auto total", false);
		forbidButton.setToolTipText(forbidTotalTT);
		forbidButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				supplierAgreement.setForbidAutoTotal(forbidButton.getSelection());
				updateEditor();
			}
		});
	}

	/**
	 * In addition to parent method, we check the SupplierAgreement object for
	 * changes and set them for save button.
	 */
	protected void updateEditor() {
		// Reports the supplier agreement's own change state, then defers to the parent for the
		// shared agreement fields.
		setChanges(supplierAgreement.hasChanges(), true);
		super.updateEditor();
	}

	/**
	 * Creates Area tab folder.
	 */
	private void createAreaTab() {
		Widgets.createTab(tabFolder, "Area", Widgets.ScrollType.BOTH);
	}

	/**
	 * Creates Attributes tab folder.
	 */
	private void createAttributesTab() {
		Widgets.createTab(tabFolder, "Attributes", Widgets.ScrollType.BOTH);
	}

	/**
	 * SupplierAgreement-specific: more widgets.
	 */
	void redisplay() {
		// Set before super.redisplay() so the field is ready for updateEditor() and the forbid
		// listener. The cast throws ClassCastException if shadowAgreement is not a
		// SupplierAgreement.
		supplierAgreement = (SupplierAgreement) shadowAgreement;
		super.redisplay();
		setTitle("Supplying " + shadowAgreement.getShadowPrefix().toString() + "...",
				"..." + "to " + D3MUtil.convertDnToStr(shadowAgreement.getPeer()));
		forbidButton.setSelection(D3MUtil.convertBooleanToPrimitive(supplierAgreement.getForbidAutoTotal()));
		// Enables removal of this agreement, with a description naming its ID, prefix and
		// consumer.
		d3mEditor.removableSelected(true, "Supplier Agreement (ID: " + shadowAgreement.getAgreementID() +
				", Shadow Prefix: " + shadowAgreement.getShadowPrefix() + ", Consumer: " + shadowAgreement.getPeer() + ")");
	}
}
