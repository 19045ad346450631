/*
 * Shows and edits the connected server's SASL configuration. fillContents builds nothing: each
 * redisplay reads the current config entry, throws away the old widgets and creates a new SASL
 * composite for it. That composite reports changes and errors through a listener, and
 * updateConfigEntry pushes its edits into the stored config entry.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.widgets.SASLComposite;
import com.briritix.d3m.widgets.Widgets.ScrollType;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public class SASLProperties extends D3MProperties {

	private SASLComposite saslComposite = null;
	
	private ConfigEntry configEntry;

	public SASLProperties(D3MEditor<?> d3mEditor) {
		super(d3mEditor, ScrollType.NONE, SWT.NONE);

		fillContents();
	}

	@Override
	void fillContents() {
	}
	
	public void updateConfigEntry() {
		// The composite is null until the first redisplay, so calls before then do nothing.
		if (saslComposite != null) {
			saslComposite.updateConfigEntry(configEntry);
		}
	}

	@Override
	void redisplay() {
		BriritixDirectorySession ds = d3mEditor.dsaContext.getDS();
		ConfigManager cm = ds.getConfigManager();
		configEntry = cm.getConfigEntry();
		
		
		setTitle("SASL Configuration", "Configuration of SASL information.");
		// Remove all the children and recreate the SASL composite on each redisplay
		for (Control child : top.getChildren()) {
			child.dispose();
		}

		saslComposite = new SASLComposite(top, configEntry, SWT.NONE);
		saslComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		saslComposite.setChangeListener(new IChangeListener() {

			@Override
			public void updateOccurred() {
				// Changes count only when visible, and the panel is valid only when the composite
				// reports no errors.
				setChanges(saslComposite.hasVisibleChanges(), !saslComposite.hasErrors());
			}
		});
		top.layout();
	}

}
