package com.briritix.d3m.editors;

import com.briritix.d3m.D3MApp;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapigui.widgets.AccessPointDSAEditor;
import com.briritix.dsapigui.widgets.AccessPointDSAEditor.APDEOptions;
import com.briritix.dsapigui.widgets.UpdateListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Superior knowledge GUI class.
 *
 */
public class SuperiorKnowledgeProperties extends D3MProperties {

	/**
	 * Null until redisplay() assigns it. The update listener writes into it, so redisplay() must
	 * run before the editor reports updates.
	 */
	private ConfigEntry configEntry;
	private AccessPointDSAEditor apdEditor;

	public SuperiorKnowledgeProperties(D3MEditor<?> d3mEditor) {
		super(d3mEditor, Widgets.ScrollType.VERTICAL_ONLY, SWT.BORDER);
		fillContents();
	}

	/**
	 * Creates widgets and adds listeners.
	 */
	void fillContents() {
		APDEOptions options = new APDEOptions();
		// The self DN is read once, when the widgets are built, and is not refreshed by
		// redisplay().
		options.setSelfDN(d3mEditor.dsaContext.getDS().getDirectoryServerDN());
		apdEditor = new AccessPointDSAEditor(top, SWT.NONE, null, options);
		apdEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		apdEditor.addUpdateListener(new UpdateListener() {
			@Override
			public void updated(boolean changes) {
				// update and check config entry for changes
				configEntry.setSuperiorKnowledge(apdEditor.getAccessPoint());
				setChanges(configEntry.hasChanges(), true);

				// if bind profile was modified update appropriate view
				if (apdEditor.getBPLModified()) {
					// Bind profiles are shown in another view, which is refreshed only when the
					// editor reports them modified.
					D3MApp.dsaWindow().redisplayBindProfiles();
				}
			}
		});
	}

	/**
	 * Below are few things that have to be done, to 'refresh' currently displayed view.
	 */
	void redisplay() {
		configEntry = d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry();
		setTitle("Superior Knowledge", "Configuration of superior knowledge reference.");
		apdEditor.setAP(configEntry.getSuperiorKnowledge());
		apdEditor.createDsaList();
	}
}
