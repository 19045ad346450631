/*
 * Dialog extension that, when its ExtensibleDialog asks for widgets, adds a
 * ServiceManagerComposite to the given parent and lets it fill both directions of a GridLayout
 * cell.
 */
package com.briritix.d3m.widgets;

import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Extension for displaying the Service Manager.
 */
public class DX_ServiceManager extends ExtensibleDialog.DialogExtension {
	
    private ServiceManagerComposite serviceManagerComposite;
	
	public DX_ServiceManager(ExtensibleDialog parentDialog) {
		
		super(parentDialog);
	
	}
	
	@Override
	public void createWidgets(Composite addToMe) {
		serviceManagerComposite = new ServiceManagerComposite(addToMe);
		serviceManagerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
}
