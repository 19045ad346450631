/*
 * Property page that turns LDAP change logging on or off and sets how long change records live and
 * how often pruning runs. redisplay reads the changelog entry through the ConfigManager, or falls
 * back to schema defaults when none exists, and pushes the values into the widgets. Widget
 * listeners update the fields and call updateEditor, which reports change and validity state.
 * commit then creates, updates or deletes the entry to match.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.widgets.IntValUpdateListener;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.LDAPChangelogEntry;
import com.briritix.dsapi.config.ReadFailedException;
import com.briritix.dsapi.config.SchemaObjects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class ChangelogProperties extends D3MProperties {
    private boolean enabled = false;
    private Button enabledButton;private IntervalTxt maxAgeIT;
    private int maxAge = SchemaObjects.changeLogMaxEntryAge.getDefaultValue();
    private IntervalTxt pruneIT;
    private int prunePeriod = SchemaObjects.changeLogPrunePeriod.getDefaultValue();
    private ConfigManager configManager;
    /**
     * Null when the server has no changelog entry; updateEditor and commit treat that as logging
     * being off on the server.
     */
    private LDAPChangelogEntry changelogEntry;
    
    public ChangelogProperties(D3MEditor<?> d3mEditor) {
        super(d3mEditor,Widgets.ScrollType.BOTH,SWT.BORDER);
        fillContents();
    }

    @Override
    void fillContents() {
        enabledButton = Widgets.createCheckButton(top, "Change Logging", false);
        enabledButton.setToolTipText("Enable or disable LDAP change logging");
        enabledButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                enabled = enabledButton.getSelection();
                // The interval fields are editable only while logging is checked.
                maxAgeIT.setEnabled(enabled);
                pruneIT.setEnabled(enabled);
                updateEditor();
            }
        });
        
        maxAgeIT = Widgets.createInterval(top, "Change Entry Lifetime", null, null, "Change Entry Lifetime");
        maxAgeIT.setToolTipText("How long a change record is kept before it can be removed from the changelog");
        maxAgeIT.setListener(new IntValUpdateListener() {
            public void updated(Integer value) {
                // A cleared field becomes 0, which is shown in error colours and makes the page
                // invalid while logging is enabled.
                maxAge = value == null ? 0 : value;
                maxAgeIT.showErrorColors(maxAge == 0,false);
                updateEditor();
            }
        });
        
        pruneIT = Widgets.createInterval(top, "Prune Period", null, null, "Prune Period");
        pruneIT.setToolTipText("How often the changelog clean up is performed");
        pruneIT.setListener(new IntValUpdateListener() {
            public void updated(Integer value) {
                prunePeriod = value == null ? 0 : value;
                pruneIT.showErrorColors(prunePeriod == 0,false);
                updateEditor();
            }
        });
    }
    
    private void updateEditor() {
        boolean hasChanges;
        boolean isValid = true;
        // With an existing entry, the fields are copied into it and the entry reports whether they
        // differ; with no entry yet, enabling is itself a change. Enabling with lifetime 3600 and
        // prune period 0 therefore reports a change but an invalid page.
        if(enabled) {
            if(changelogEntry != null) {
                changelogEntry.setMaxEntryAge(maxAge);
                changelogEntry.setPrunePeriod(prunePeriod);
            } 
            hasChanges = changelogEntry == null || changelogEntry.hasChanges();
            isValid = maxAge != 0 && prunePeriod != 0;
        } else {
            // Validity stays true here, so zero intervals never block turning logging off.
            hasChanges = (changelogEntry != null); // disabling logging
        }
        setChanges(hasChanges, isValid);
    }
    
    public void commit() throws ReadFailedException, ConfigOpFailedException {
    	if(enabled) {
    		if(changelogEntry == null) {
    			// Keeps the created entry so later edits and commits go through it.
    			changelogEntry = configManager.createLDAPChangelogEntry(maxAge, prunePeriod);
    		} else {
    			changelogEntry.commit();
    		}
    	} else {
    		configManager.deleteLDAPChangelogEntry();
    		changelogEntry = null;
    	}
    }
    
    /**
     * Used when no entry exists, so the page shows logging off with the schema default intervals.
     */
    private void setDefaultValues() {
        this.enabled = false;
        this.maxAge = SchemaObjects.changeLogMaxEntryAge.getDefaultValue();
        this.prunePeriod = SchemaObjects.changeLogPrunePeriod.getDefaultValue();
    }
    @Override
    void redisplay() {
        configManager = d3mEditor.dsaContext.getDS().getConfigManager();
        changelogEntry = configManager.getLDAPChangelogEntry();
        if (changelogEntry != null) {
            this.enabled = true;
            this.maxAge = changelogEntry.getMaxEntryAge();
            this.prunePeriod = changelogEntry.getPrunePeriod();
        } else {
            this.setDefaultValues();
        }
        this.setTitle("LDAP Changelog ", "Configuration of LDAP Change logging.");
        // The widgets are set from the fields, then updateEditor recomputes the change state from
        // the values just loaded.
        enabledButton.setSelection(enabled);
        maxAgeIT.setValue(maxAge);
        maxAgeIT.setEnabled(enabled);
        pruneIT.setValue(prunePeriod);
        pruneIT.setEnabled(enabled);
        updateEditor();
    }

}
