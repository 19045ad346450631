package com.briritix.d3m.editors;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ShadowAgreement;
import com.briritix.swt.widgets.ListBrowser;

import java.util.LinkedList;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Keep track of the UI component for Shadow Agreements.
 */
public class ShadowAgreementList extends D3MProperties {
	/**
	 * Holds this view's own copy of the agreements; setAgreementList copies the elements in.
	 */
	private LinkedList<ShadowAgreement> agmtList;
	
	private boolean isConsumer;
	private ShadowingEditor shadowingEditor;
	
	/**
	 * Implement the shadow agreement table component.
	 */
	private class ShadowAgreementData implements ListBrowser.MultiColumnObject {
		private ShadowAgreement shadowAgreement;

		private ShadowAgreementData(ShadowAgreement shadowAgreement) {
			this.shadowAgreement = shadowAgreement;
		}

		public String getColumnText(int colNum) {
			switch (colNum) {
			// Column order matches the headers: ID, shadow prefix, then the peer.
			case 0: return D3MUtil.convertIntToStr(shadowAgreement.getAgreementID());
			case 1: return D3MUtil.convertDnToStr(shadowAgreement.getShadowPrefix());
			case 2: return D3MUtil.convertDnToStr(shadowAgreement.getPeer());
			}

			// Any other column number has no text.
			return null;
		}

		public boolean getChecked() {
			return false;
		}
		
		public Image getColumnImage(int colNum) {
			return null;
		}
	}
	
	private ListBrowser<ShadowAgreementData> listBrowser = null;

	/**
	 * Constructor
	 * @param d3mEditor The Directory Editor.
	 * @param isConsumer A flag to determine if this instance of the Shadow Agreement is for a consumer or not.
	 */
	public ShadowAgreementList(D3MEditor<TreeItem> d3mEditor, boolean isConsumer) {
		super(d3mEditor, Widgets.ScrollType.NONE, SWT.NONE);
		// The editor must be a ShadowingEditor; any other type fails here with a
		// ClassCastException.
		this.shadowingEditor = (ShadowingEditor)d3mEditor;
		this.isConsumer = isConsumer;
		fillContents();
	}

	/**
	 * Create the shadow agreement table, define headers and define its double-click behavior.
	 */
	void fillContents() {
		agmtList = new LinkedList<ShadowAgreement>();
		Composite listComposite = new Composite(top, SWT.NONE);
		listComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		listComposite.setLayout(new FillLayout());
		
		/* Create the shadow agreement table. */
		int[] widths = { 10, 25, 65 };
		// The peer column is named for the other side: a consumer list shows suppliers, and a
		// supplier list shows consumers.
		String[] headers = { "ID", "Shadow Prefix", isConsumer ? "Supplier" : "Consumer" };

		listBrowser = new ListBrowser<ShadowAgreementData>(listComposite, SWT.NONE, widths, headers);
		
		/* Adding a selection listener to enable the select button upon at least one agreement is selected in the agreement table. */
		listBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Only enables the select action; an empty selection leaves its state unchanged.
				ShadowAgreementData agreementData = listBrowser.getSelected();
				if (agreementData != null) {
					shadowingEditor.enableSelect();
				}
			}
		});
		
		listBrowser.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				displaySelected();
			}
		});
	}
	
	/**
	 * Display the shadow agreement details to the Shadowing Editor.
	 */
	public void displaySelected() {
		ShadowAgreementData agreementData = listBrowser.getSelected();
		if (agreementData != null) {
			shadowingEditor.displayAgreement(agreementData.shadowAgreement);
		}
	}
	
	/**
	 * Replace the stored agreements with those in the given list.
	 * @param agmtList The list of agreements; ignored if null.
	 */
	public void setAgreementList(LinkedList<ShadowAgreement> agmtList) {
		// Null leaves the current list as it is, while an empty list clears it.
		if (agmtList == null) {
			return;
		}
		
		// Cleared before copying, so the new list replaces the old one rather than adding to it.
		this.agmtList.clear();
		
		for (ShadowAgreement agmt : agmtList) {
			this.agmtList.add(agmt);
		}
	}

	/**
	 * Updating the shadow agreements list into Shadowing Editor.
	 */
	void redisplay() {
		String title = isConsumer ? "Consumer" : "Supplier";

		// Set the title of and the description of the Shadow Agreement List.
		setTitle(title + " Agreement List", "List of " + title.toLowerCase() + " agreements configured on the directory server.");

		// Clear the Shadow Agreement List Browser.
		listBrowser.clearAll();
		
		// Add all the shadow agreements.
		for (ShadowAgreement agreement : agmtList) {
			listBrowser.addItem(new ShadowAgreementData(agreement));
		}
		
		//Nothing is removable here as this is just a list.
		d3mEditor.removableSelected(false, "");
	}

	/**
	 * @return false, as a list is displayed even when it is empty.
	 */
	boolean displayEmpty() {
		return false;
	}
}
