/*
 * Shows a bordered panel, scrollable both ways, for the system-wide shadowing settings: one
 * checkbox and three interval fields under group labels. The constructor calls fillContents once
 * to build the widgets and attach listeners; each listener writes its edited value straight into
 * the config entry and then refreshes the save state. redisplay must run before any listener
 * fires, because it loads configEntry from the server's config manager and pushes its values into
 * the widgets, and until then configEntry is null.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.widgets.IntValUpdateListener;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ConfigEntry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Shadowing config GUI class.
 * 
 * It contains widgets for shadow attributes of system-wide configuration.
 *
 */
public class ShadowingProperties extends D3MProperties {

	/**
	 * Replaced on every redisplay, so the listeners always edit the entry that was last shown.
	 */
	private ConfigEntry configEntry;

	private Button changeButton;
	private IntervalTxt succText;
	private IntervalTxt failText;
	private IntervalTxt pruneText;

	public ShadowingProperties(D3MEditor<?> d3mEditor) {
		super(d3mEditor, Widgets.ScrollType.BOTH, SWT.BORDER);
		fillContents();
	}

	/**
	 * Creates widgets and adds selection listeners.
	 */
	void fillContents() {
		Widgets.createGroupLabel(top, "Connection Management");
		changeButton = Widgets.createCheckButton(top, "Keep associations open between 'on change' updates", false);
		changeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Reads the checkbox state after the click, so the entry receives the new state.
				configEntry.setShadowOnChangeOpen(changeButton.getSelection());
				updateEditor();
			}
		});
		
		Widgets.createGroupLabel(top, "Retry Delays");
		succText = Widgets.createInterval(top, "Min. interval between successful updates", null, null,
				"minimum interval between successful shadow updates");
		succText.setListener(new IntValUpdateListener() {
			@Override
			public void updated(Integer value) {
				configEntry.setShadowRetryDelay(value);
				updateEditor();
			}
		});
		
		failText = Widgets.createInterval(top, "Min. interval between retry of failed updates", null, null,
				"minimum interval retry of failed shadow updates");
		failText.setListener(new IntValUpdateListener() {
			@Override
			public void updated(Integer value) {
				configEntry.setShadowFailDelay(value);
				updateEditor();
			}
		});

		Widgets.createGroupLabel(top, "Changelog Database");
		pruneText = Widgets.createInterval(top, "Time to keep unnecessary changes in the database", null, null,
				"time to keep unnecessary changes in the database");
		pruneText.setListener(new IntValUpdateListener() {
			@Override
			public void updated(Integer value) {
				configEntry.setShadowPrunePeriod(value);
				updateEditor();
			}
		});
	}

	/**
	 * Indicates that 'save' button should be active.
	 */
	private void updateEditor() {
		// Save state follows the whole entry's hasChanges result, not only the widget just edited.
		setChanges(configEntry.hasChanges(), true);
	}

	/**
	 * Sets current display's and its components' values and titles.
	 */
	void redisplay() {
		// Fetched anew on each call, so the widgets show the entry the config manager currently
		// holds.
		configEntry = d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry();
		setTitle("Shadowing Configuration", "Configuration of system-wide policy that controls shadowing operation.");
		// The entry's boolean wrapper is converted to a primitive, because setSelection takes a
		// primitive.
		changeButton.setSelection(D3MUtil.convertBooleanToPrimitive(configEntry.getShadowOnChangeOpen()));
		succText.setValue(configEntry.getShadowRetryDelay());
		failText.setValue(configEntry.getShadowFailDelay());
		pruneText.setValue(configEntry.getShadowPrunePeriod());
	}
}
