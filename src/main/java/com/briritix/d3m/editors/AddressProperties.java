/*
 * Property page that edits the presentation address held in the server's configuration entry.
 * redisplay fetches the current entry from the session and loads its address into a PAEditor. The
 * editor's update listener writes the address back only when it is valid, then reports the entry's
 * change state and the validity to the page.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.PAEditor;
import com.briritix.dsapigui.widgets.UpdateListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

public class AddressProperties extends D3MProperties {
	private PAEditor paEditor;
	private ConfigEntry configEntry;
	public AddressProperties(D3MEditor<?> d3mEditor) {
		super(d3mEditor, Widgets.ScrollType.VERTICAL_ONLY, SWT.BORDER);
		fillContents();
	}
	@Override
	void fillContents() {
		paEditor = new PAEditor(top, SWT.NONE, null);
		// Spans both columns of the page grid and grows in both directions.
		paEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		paEditor.addUpdateListener(new UpdateListener(){
			public void updated(boolean valid) {
				if(valid) {
					configEntry.setPA(paEditor.getPresentationAddress());
				}
				setChanges(configEntry.hasChanges(), valid);
			}
		});
	}
	@Override
	void redisplay() {
		BriritixDirectorySession ds = d3mEditor.dsaContext.getDS();
		configEntry = ds.getConfigManager().getConfigEntry();
		setTitle("Server Address","The address(es) that the directory server listens on and that it advertises in the root entry.");
		paEditor.setPresentationAddress(configEntry.getPA());
	}
}
