/*
 * Edits server-wide operation settings of the ConfigEntry held by the config manager, on a
 * "General" tab for administrative limits, search depth and chaining, and an "LDAP Controls" tab
 * for sorting and paged results. Every control's listener writes its value straight into
 * configEntry and then calls updateEditor, which raises the editor's change flag from
 * configEntry.hasChanges(). redisplay fetches the entry and loads every control from it, and must
 * run before any control is edited because the listeners dereference configEntry. SWT Text.setText
 * fires modify events, so loading the text fields writes the same values back through their
 * listeners.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.widgets.IntValUpdateListener;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ChainPolicy;
import com.briritix.dsapi.config.ConfigEntry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

public class OperationProperties extends D3MProperties {
	private TabFolder folder = null;
    private IntervalTxt adminTimeText,//admin limits
			            pagedResultsGCIntervalText,
			            pagedResultsTimeoutText;
    private Text adminSizeText, adminLookText,//admin limits
		 		 depthText;
	private Combo chainPolicyCombo;
	private Button disablePagingBtn,
                 disableSortingBtn;
	/**
	 * Entry shared by every listener; it is replaced on each redisplay.
	 */
	private ConfigEntry configEntry;

	public OperationProperties(D3MEditor<?> editor) {
		super(editor, Widgets.ScrollType.BOTH, SWT.NONE);
		fillContents();
	}
	
	void fillContents() {
	    folder = new TabFolder(top, SWT.NONE);
        folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        
        createGeneralTab();
        createLDAPControlsTab();
	}
	
	void createGeneralTab() {
	    Composite generalTab = Widgets.createTab(folder, "General", Widgets.ScrollType.BOTH);
        generalTab.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        
        //administrative limits
        Widgets.createGroupLabel(generalTab, "Administrative Limits");
        adminSizeText = Widgets.createIntegerText(generalTab , true, " Size limit:", null, 0, Integer.MAX_VALUE);
        adminSizeText.setToolTipText("Maximum number of entries that can be returned in a single search operation.");
        adminSizeText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
				// -1 marks text that did not parse, and it is stored as null, meaning no limit.
				// Clearing the field gives "", a NumberFormatException, and
				// setAdminSizeLimit(null); typing 500 stores 500.
				int size = -1;
				try {
					size = Integer.parseInt(adminSizeText.getText());
				}
				catch (NumberFormatException ex) {}
				configEntry.setAdminSizeLimit(size == -1 ? null : size);
				updateEditor();
			}
        });
        adminLookText = Widgets.createIntegerText(generalTab, true, " Look through limit:", null, 0, Integer.MAX_VALUE);
        adminLookText.setToolTipText("Maximum number of candidate entries that can be considered in a single search operation.");
        adminLookText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Same -1-to-null mapping as the size limit: blank or non-numeric text clears the
                // look-through limit.
                int lookthru = -1;
				try {
					lookthru = Integer.parseInt(adminLookText.getText());
				}
				catch (NumberFormatException ex) {}
				configEntry.setAdminLookThruLimit(lookthru == -1 ? null : lookthru);
				updateEditor();
			}
		});
		adminTimeText = Widgets.createInterval(generalTab, " Time limit:", null, null, "Time limit");
		adminTimeText.setToolTipText("Maximum duration of a single client operation.");
		adminTimeText.setListener(new IntValUpdateListener() {
		    public void updated(Integer newVal) {
		        // The interval widget already supplies an Integer, so null passes through as -1
		        // and is stored again as null, which clears the time limit.
		        int timeLim = -1;
                if (newVal != null) timeLim = newVal;
                configEntry.setAdminTimeLimit((timeLim == -1 ? null : timeLim));
                updateEditor();
		    }
        });
		
		Widgets.createGroupLabel(generalTab, "Search");
		depthText = Widgets.createIntegerText(generalTab, true," Minimum depth to start a search: ", null, 0, Integer.MAX_VALUE);
		depthText.setToolTipText("Highest level in the directory tree from which a single level or subtree search can be performed");
		depthText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
				// Blank or unparseable text stores null as the minimum search level, following the
				// same -1 rule as the limit fields.
				int depth = -1;
                try {
                	depth = Integer.parseInt(depthText.getText());
                }
				catch (NumberFormatException ex) {}
                configEntry.setMinSearchLevel(depth == -1 ? null : depth);
                updateEditor();
            }
        });

		Widgets.createGroupLabel(generalTab, "Chaining");
	    chainPolicyCombo = Widgets.createCombo(generalTab, " Protocols used for chaining:");		
        chainPolicyCombo.setToolTipText("Protocols that can be used for chaining directory operations (and the order in which they are tried)");
	    // Items are added in ChainPolicy.values() order, so a combo index equals the policy's
	    // ordinal. Both getPolicy(index) in the handler and select(ordinal) in redisplay depend on
	    // this.
	    for (ChainPolicy chainP : ChainPolicy.values()) chainPolicyCombo.add(chainP.userFriendlyStr());
	    chainPolicyCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ChainPolicy policy = ChainPolicy.getPolicy(chainPolicyCombo.getSelectionIndex());
				configEntry.setChainPolicy(policy);
				updateEditor();
			}
		});
	}
	
	void createLDAPControlsTab() {
	    Composite controlsTab = Widgets.createTab(folder, "LDAP Controls", Widgets.ScrollType.BOTH);
        controlsTab.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
	    
        Widgets.createGroupLabel(controlsTab, "Server side sorting");
        disableSortingBtn = Widgets.createCheckButton(controlsTab, "Disable server side sorting control", false);
        disableSortingBtn.setToolTipText("Disable support for the server side sorting control");
        disableSortingBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                boolean disable = disableSortingBtn.getSelection();
                configEntry.setSortingDisabled(disable);
                updateEditor();
            }
        });
        
        Widgets.createGroupLabel(controlsTab, "Paged results");
        disablePagingBtn = Widgets.createCheckButton(controlsTab, "Disable paged results control", false);
        disablePagingBtn.setToolTipText("Disable support for the paged results control");
        disablePagingBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                boolean disable = disablePagingBtn.getSelection();
                configEntry.setPagingDisabled(disable);
                // Disabling paging only greys out the two paged-results intervals; their values
                // stay in configEntry unchanged.
                pagedResultsGCIntervalText.setEnabled(!disable);
                pagedResultsTimeoutText.setEnabled(!disable);
                updateEditor();
            }
        });
		
		pagedResultsGCIntervalText = Widgets.createInterval(controlsTab, " Garbage collection interval:", null, null, "GC interval");
		pagedResultsGCIntervalText.setToolTipText("Minimum interval between garbage collection operations (server uses default of 10 seconds if not specified)");
		pagedResultsGCIntervalText.setListener(new IntValUpdateListener() {
		    public void updated(Integer newVal) {
		        // A null interval clears the garbage collection interval; the tooltip says the
		        // server then uses its default.
		        int timeLim = -1;
                if (newVal != null) timeLim = newVal;
                configEntry.setPagedResultsGCInterval((timeLim == -1 ? null : timeLim));
                updateEditor();
		    }
        });

        pagedResultsTimeoutText = Widgets.createInterval(controlsTab, " Context timeout:", null, null, "context timeout");
        pagedResultsTimeoutText.setToolTipText("How long an unused paged results search context is kept alive (server uses default of 10 seconds if not specified)");
        pagedResultsTimeoutText.setListener(new IntValUpdateListener() {
            public void updated(Integer newVal) {
                // A null interval clears the context timeout, leaving the server default described
                // in the tooltip.
                int timeLim = -1;
                if (newVal != null) timeLim = newVal;
                configEntry.setPagedResultsTimeout((timeLim == -1 ? null : timeLim));
                updateEditor();
            }
        });
	}
	
	/**
	 * The flag comes from the entry as a whole, not from the control just edited.
	 */
	private void updateEditor() {
		setChanges(configEntry.hasChanges(), true);
	}
	
	void redisplay() {
		// Fetched again on every redisplay, so listeners write into whatever entry the config
		// manager currently holds.
		configEntry = d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry();
		
		setTitle("Operation Configuration", "Configuration of system-wide policy that controls the handling of client operations.");
		
		adminSizeText.setText(D3MUtil.convertIntToStr(configEntry.getAdminSizeLimit()));
		adminLookText.setText(D3MUtil.convertIntToStr(configEntry.getAdminLookThruLimit()));
		adminTimeText.setValue(configEntry.getAdminTimeLimit());
		depthText.setText(D3MUtil.convertIntToStr(configEntry.getMinSearchLevel()));
		chainPolicyCombo.select(configEntry.getChainPolicy().ordinal());
		
		disablePagingBtn.setSelection(configEntry.getPagingDisabled());
        disableSortingBtn.setSelection(configEntry.getSortingDisabled());
        pagedResultsGCIntervalText.setValue(configEntry.getPagedResultsGCInterval());
        pagedResultsTimeoutText.setValue(configEntry.getPagedResultsTimeout());

        // Sets the enabled state from the stored paging flag, matching what the checkbox handler
        // does when the user toggles it.
        pagedResultsGCIntervalText.setEnabled(!configEntry.getPagingDisabled());
        pagedResultsTimeoutText.setEnabled(!configEntry.getPagingDisabled());
	}
	
}
