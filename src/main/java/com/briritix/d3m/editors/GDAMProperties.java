/*
 * Builds and drives the property panel for one GDAM configuration entry inside a D3M editor.
 * fillContents creates a tab folder whose tabs depend on the entry's GDAM type, and only IMGDAM
 * gets tabs (file handling, housekeeping, indexes). redisplay binds the panel to the editor's
 * currently selected GDAMEntry, rebuilds the tabs if the type changed, and then copies the entry's
 * values into the widgets. Widget listeners write edits straight back into that shared gdamEntry
 * and call updateEditor to report whether it now has changes. Index operations run as D3MTasks
 * that do the entry work in d3mBGTask and update the UI in d3mFGTask.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MTask;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.dialog.NewIndexDialog;
import com.briritix.d3m.widgets.IntValUpdateListener;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMType;
import com.briritix.dsapi.config.IndexEntry;
import com.briritix.swt.DelayCheck;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.util.time.ValidityInterval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class GDAMProperties extends D3MProperties {
    private TabFolder	folder		= null;
    /**
     * Starts as the default type until redisplay reads the selected entry's type; any change of
     * type makes redisplay rebuild the whole folder.
     */
    private GDAMType	folderType	= null;
    
    private IntervalTxt	ckpIntervalText	= null;
    private Text	ckpSchedule	= null;
    private DelayCheck	ckpScheduleDC	= null;
    private Text	maxLoadThreads	= null;
    private Text	maxEntries	= null;

    private Table 	indexTable		= null;
    
    /**
     * Tab position last accepted by the folder's selection listener, or -1 when there is none; the
     * listener restores this position when it refuses a switch.
     */
    private int		currSelectionIndex = -1;
    /**
     * Matches the Indexes tab only because createIndexesTab is the third tab created for IMGDAM,
     * after file handling (0) and housekeeping (1); reordering the tab creation calls breaks the
     * unsaved-changes guard.
     */
    private static final int	INDEXES_TAB_SELECTION_INDEX	= 2;
    

    /**
     * Assigned only by redisplay from d3mEditor.currentSelected; every listener and index task
     * below reads or writes it, so it must be set before any of them fire.
     */
    private GDAMEntry gdamEntry;
    
    
    public GDAMProperties(D3MEditor<?> d3mEditor) {
        super(d3mEditor, Widgets.ScrollType.NONE, SWT.NONE);
    }

    {
        // An instance initializer runs after the superclass constructor returns and after the
        // field initializers above it, so fillContents sees folder as null and builds the first
        // folder with the default type.
        folderType = GDAMType.defaultGDAMType;
        fillContents();
    }


    @Override
    void fillContents() {

        // On a rebuild, each tab's control is disposed from last to first and then the folder
        // itself, so no widgets from the previous type remain under top.
        if (folder != null) {
            TabItem[] items = folder.getItems();
            for (int i = items.length - 1; i>=0; i--) {
                items[i].getControl().dispose();
            }
            folder.dispose();
            folder = null;
        }
        folder = new TabFolder(top, SWT.NONE); 
        folder.setLayoutData(new GridData(GridData.FILL,
                                          GridData.FILL,
                                          true,
                                          true,
                                          1,1));

        folder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                int idx = folder.getSelectionIndex();
                
                // Nothing to check when the selection did not actually move.
                if (idx == currSelectionIndex)
                    return;
                
                boolean switchTabs = true; 

                /** If entry was changed
                 *  then switchTabs = false and raise cancel dialog.
                 */
                if (currSelectionIndex != -1 && currSelectionIndex != INDEXES_TAB_SELECTION_INDEX && 
                    idx == INDEXES_TAB_SELECTION_INDEX && entryHasChanges() ) {
                    // Moving from the Indexes tab, or between tabs 0 and 1, is never blocked; only
                    // entering Indexes from another tab with unsaved edits is. Example: on tab 0
                    // after editing the thread count, clicking Indexes puts the folder back on tab
                    // 0 and leaves currSelectionIndex at 0.
                    switchTabs = false;
                    folder.setSelection(currSelectionIndex);                    
                    D3MUtil.raiseCancelDialog(getShell());
                }
                
                // Only an accepted switch updates the remembered position, so a refused switch
                // keeps comparing against the tab the user stayed on.
                if (switchTabs)
                    currSelectionIndex = folder.getSelectionIndex();
            }
        });
        
        // Types other than IMGDAM get an empty folder with no tabs, and their text fields and
        // index table are never created; redisplay and redisplayIndexes check the type before
        // touching them.
        switch (folderType) {
        case IMGDAM: {
            createFileHandlingTab();
            createImgdamHousekeepingTab();
            createIndexesTab();
            break;
        }
        default:
            break;
        }
        
        // Records the initial tab so the first click is compared against the tab actually shown.
        currSelectionIndex = folder.getSelectionIndex();
    }

    private void createFileHandlingTab() {
        Composite tab = Widgets.createTab(folder, "File Handling", Widgets.ScrollType.BOTH);

        Widgets.createGroupLabel(tab, "Preload threads");

        Widgets.createStyledBrowser(tab, "Maximum number of threads to use to load data at startup.");

        maxLoadThreads = Widgets.createPair(tab, true, " Threads", "");

        maxLoadThreads.addVerifyListener(new DecimalVerifyListener(0));

        // Text "12" stores 12; empty text stores null, which unsets the value; any other
        // unparsable text, such as a number beyond int range, leaves the entry's previous value
        // unchanged. updateEditor runs in every case.
        maxLoadThreads.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                try {
                int value = Integer.parseInt(maxLoadThreads.getText());
                gdamEntry.setMaxLoadThreads(value);
                } catch (NumberFormatException ex) {
                    if (maxLoadThreads.getText().length() == 0)
                        gdamEntry.setMaxLoadThreads(null);
                }
                // This also runs for the setText calls in redisplay, since SWT fires a modify
                // event for programmatic changes.
                updateEditor();
            }
        });
        

        /**
         **********************************************************************************
         ** 
         *  Entries per file group controls
         **********************************************************************************
         ** 
         */
        
        Widgets.createGroupLabel(tab, "Entries per file");
        
        Widgets.createStyledBrowser(tab, "Maximum number of entries to store in each snapshot LDIF file.");

        maxEntries = Widgets.createPair(tab, true, " Entries", "");

        maxEntries.addVerifyListener(new DecimalVerifyListener(0));

        maxEntries.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                try {
                // Follows the same parse rules as the thread count: a number is stored, empty text
                // stores null, and other text is ignored.
                int value = Integer.parseInt(maxEntries.getText());
                gdamEntry.setMaxEntriesPerFile(value);
                } catch (NumberFormatException ex) {
                    if (maxEntries.getText().length() == 0)
                        gdamEntry.setMaxEntriesPerFile(null);
                }
                updateEditor();
            }
        });
    }

    private void createImgdamHousekeepingTab() {
        Composite tab = Widgets.createTab(folder, "Housekeeping", Widgets.ScrollType.BOTH);

        /**
         **********************************************************************************
         ** 
         *  Checkpoint interval/schedule group controls
         **********************************************************************************
         ** 
         */

        Widgets.createGroupLabel(tab, "Checkpoint interval");

        Widgets.createStyledBrowser(tab, "How often changes in the transaction logs are flushed to disk.  If this is specified then the schedule (below) is ignored.");

        ckpIntervalText = Widgets.createInterval(tab, " Interval", null,
                                          ValidityInterval.INTERVAL.SECS, "Interval");
        ckpIntervalText.setListener(new IntValUpdateListener() {
            @Override
            public void updated(Integer intval) {
                // A null from the interval widget clears the checkpoint interval on the entry.
                if (intval != null)
                    gdamEntry.setCheckpointInterval(intval);
                else
                    gdamEntry.setCheckpointInterval(null);
                updateEditor();
            }
        });

        Widgets.createGroupLabel(tab, "Checkpoint schedule");

        Widgets.createStyledBrowser(tab, "Exact times when transaction logs should be flushed to disk.  Times are local times in 24-hour clock format (HH:MM or HH:MM:SS), separated by spaces or commas.");

        // run() validates the schedule text, marks the field on error and stores the valid times
        // on the entry as seconds since midnight.
        ckpScheduleDC = new DelayCheck() {
            @Override
            public void run() {
                String error = null;
                List<String> slist = new ArrayList<String>();
                // Trimming first keeps leading or trailing spaces from producing empty parts in
                // the split.
                String text = ckpSchedule.getText().trim();

                if (text.length() > 0) {
                    // Splits on one comma or space with any spaces around it: "09:30, 17:00:15"
                    // gives "09:30" and "17:00:15", while "09:30,,10:00" gives an empty middle
                    // part that fails the format check.
                    String[] parts = text.split(" *[, ] *");
                    for (String part : parts) {
                        boolean onefail = false;
                        // Only exact two-digit fields pass, so "9:30" is rejected while "09:30" is
                        // accepted.
                        if ((part.length() == 5 && part.matches("\\d\\d:\\d\\d")) ||
                            (part.length() == 8 && part.matches("\\d\\d:\\d\\d:\\d\\d"))) {
                            try {
                                int hours = Integer.parseInt(part.substring(0, 2));
                                int mins  = Integer.parseInt(part.substring(3, 5));
                                int secs  = 0;
                                if (part.length() == 8) {
                                    secs = Integer.parseInt(part.substring(6, 8));
                                }
                                // Range check: "24:00" and "12:60" are rejected even though they
                                // match the pattern.
                                if (hours < 24 && mins < 60 && secs < 60) {
                                    // For example, 17:00:15 becomes (17*60 + 0)*60 + 15 = 61215.
                                    int time = (((hours * 60) + mins) * 60) + secs;
                                    slist.add(time+"");
                                } else {
                                    onefail = true;
                                }
                            } catch (NumberFormatException ex) {
                                onefail = true;
                            }
                        } else {
                            onefail = true;
                        }
                        // Only the first bad part is reported, and valid parts found before or
                        // after it are still collected.
                        if (onefail && error == null)
                            error = "Invalid HH:MM or HH:MM:SS time: " + part;
                    }
                }
                // The field is highlighted on error, but the list of valid times is stored anyway,
                // so invalid times are dropped from the entry rather than blocking the update.
                SWTUtil.showErrorColors(ckpSchedule, error != null, false);
                ckpSchedule.setToolTipText(error != null ? error : "");
                try {
                    gdamEntry.setCheckpointSchedule(slist);
                } catch (BadValueException e) {
                    // A rejected list is only passed to logger.unexpected; the field's error
                    // colouring does not reflect it.
                    logger.unexpected(e);
                }
                updateEditor();
            }
        };

        ckpSchedule = Widgets.createPair(tab, true, " Schedule", "");

        ckpSchedule.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Each edit calls start() and losing focus calls force(); the parsing itself lives
                // in run() above.
                ckpScheduleDC.start();
            }
        });
        ckpSchedule.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                ckpScheduleDC.force();
            }
        });
    }

    private void createIndexesTab()
    {
        Composite tab = Widgets.createTab(folder, "Indexes", Widgets.ScrollType.VERTICAL_ONLY);
        
        indexTable = new Table (tab, SWT.BORDER);
        indexTable.setLinesVisible (true);
        indexTable.setHeaderVisible (true);
        indexTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        
        String[] titles = { "Attribute Type", "Match", "State" };

        // Column positions 0 to 2 must stay in step with the setText indices in displayIndex and
        // the width split in the resize listener.
        for (int i=0; i < titles.length; i++) {
            TableColumn column = new TableColumn (indexTable, SWT.NONE, i);
            column.setText (titles[i]);
            column.pack();
        }

        Composite buttons = new Composite(tab, SWT.NONE);
        buttons.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
        buttons.setLayout(new GridLayout());

        
        /**
         **********************************************************************************
         ** 
         *  Add index button.
         **********************************************************************************
         ** 
         */ 
        
        Button add = new Button(buttons, SWT.PUSH);
        add.setText("Add");
        add.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        add.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                NewIndexDialog dialog = new NewIndexDialog(getShell());

                // Only an OK return from open() goes on to create the index.
                if (Window.OK == dialog.open()) {
                    // Copied into final locals so the anonymous task can read the dialog's
                    // choices.
                    final AttributeType at = dialog.attrType;
                    final IndexEntry.IndexMatchType match = dialog.matchType;

                    new D3MTask(getShell(), 
                    		"Adding index entry", "Add index entry", false, true)
                    {
                        private IndexEntry index;
                        @Override
                        public void d3mBGTask() throws DSAPIException {
                            // The created index is kept in the task field so that d3mFGTask can
                            // add its row.
                            index = gdamEntry.createIndex(at, match);
                        }
                        @Override
                        public void d3mFGTask() {
                            // A null result adds no row.
                            if (index != null) {
                                displayIndex(index);
                            }
                        }
                    }.start();
                }
            }
        });
        
        /**
         **********************************************************************************
         ** 
         *  Remove selected index button.
         **********************************************************************************
         ** 
         */ 
        
        Button remove = new Button(buttons, SWT.PUSH);
        remove.setText("Remove");
        remove.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        remove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The row position captured here is reused in d3mFGTask to remove the row, so rows
                // must keep their order while the task runs.
                final int selected = indexTable.getSelectionIndex();
                if (-1 == selected) {
                    return;
                }

                // Row data is the IndexEntry stored by displayIndex; its name identifies the index
                // to delete.
                final IndexEntry index = (IndexEntry) indexTable.getItem(selected).getData();

                new D3MTask(getShell(), 
                		"Removing index", "Remove index", false, true)
                {
                    @Override
                    public void d3mBGTask() throws DSAPIException {
                        gdamEntry.deleteIndex(index.getName());
                    }
                    @Override
                    public void d3mFGTask() {
                        indexTable.remove(selected);
                    }
                }.start();
            }
        });
        
        
        /**
         **********************************************************************************
         ** 
         *  Build indexes button.
         **********************************************************************************
         ** 
         */ 
        
        Button build = new Button(buttons, SWT.PUSH);
        build.setText("Build indexes");

        build.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        build.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                new D3MTask(getShell(), 
                		"Building indexes", "Build indexes", false, true) 
                {
                    
                    @Override
                    public void d3mBGTask() throws DSAPIException, D3MException {
                        // Steps run in order: set the build flag, commit the entry, then reload
                        // the indexes. postApply in GdamEditor then reloads the entry and redraws
                        // the index table.
                        gdamEntry.setBuildIndex(true);
                        gdamEntry.commit();
                        gdamEntry.loadIndexes();
                    }

                    @Override
                    public void d3mFGTask() {
                        d3mEditor.postApply();
                    }

                }.start();
                
            }
        });
        
        /**
         **********************************************************************************
         ** 
         *  General refresh (reload indexes) button.
         **********************************************************************************
         ** 
         */ 
        
        Button refresh = new Button(buttons, SWT.PUSH);
        refresh.setText("Refresh");
        refresh.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        refresh.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                
                new D3MTask(getShell(), 
                		"Reading indexes", "Read indexes", false, true)
                {
                    @Override
                    public void d3mBGTask() throws DSAPIException {
                        // The indexes are reloaded in the background, and the table is redrawn
                        // from gdamEntry's index map in the foreground.
                        gdamEntry.loadIndexes();
                    }
                    @Override
                    public void d3mFGTask() throws DSAPIException {
                        redisplayIndexes();
                    }
                }.start();
            }
        });
        
        
        /** 
         *  Control listener to resize all columns 
         *  so they fill the whole table width.
         */
        
        indexTable.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent event) {
                Table t = (Table) event.widget;
                
                // The columns share the width inside both borders in a 50/30/20 split; for
                // example, a table 402 px wide with 1 px borders leaves 400, giving widths of 200,
                // 120 and 80.
                int tableWidth = t.getSize().x - (t.getBorderWidth( ) * 2);               

                t.getColumn(0).setWidth((int) (0.5 * tableWidth)); //Col1
                t.getColumn(1).setWidth((int) (0.3 * tableWidth)); //Col2
                t.getColumn(2).setWidth((int) (0.2 * tableWidth)); //Col3

            }
        });
        
    }

    private void displayIndex(IndexEntry index)
    {
        // Stores the IndexEntry as row data so the Remove button can find the entry behind the
        // selected row.
        TableItem item = new TableItem (indexTable, SWT.NONE);
        item.setData(index);
        item.setText(0, index.getAttrTypeString());
        item.setText(1, index.getMatchTypeString());
        item.setText(2, index.getIndexStateString());
    }


    /** Clears and repopulates index table with current index entries. */
    public void redisplayIndexes()
    {
        // Only an IMGDAM folder has the Indexes tab; other types have no table to fill.
        if (folderType != GDAMType.IMGDAM)
            return;
        // All rows are cleared before refilling, so repeated calls never duplicate rows; row order
        // follows the iteration order of the index map.
        indexTable.removeAll();
        for (Map.Entry<String, IndexEntry> ent : gdamEntry.getIndexes().entrySet()) {
            displayIndex(ent.getValue());
        }
    }
    

	//Upon a selection, this is called and redisplays the GDAM information.
	@Override
    void redisplay() {

        gdamEntry = (GDAMEntry) d3mEditor.currentSelected;

        // With no selection the widgets keep whatever they last showed.
        if (gdamEntry == null)
            return;

		// A change of GDAM type rebuilds all tabs before any values are written into them.
		if (folderType != gdamEntry.getGDAMType()) {
			folderType = gdamEntry.getGDAMType();
			fillContents();
		}
		
		setTitle(gdamEntry.getName() + ": " + gdamEntry.getGDAMType(), "Configuration of the database properties and indexes.");
		d3mEditor.removableSelected(false, "");
		
		switch (folderType) {
    		case IMGDAM: {
    		    
    		    {
        		    Integer threads = gdamEntry.getMaxLoadThreads();
                    // setText fires the modify listeners, which write the value back into
                    // gdamEntry and call updateEditor; a null is shown as empty text, which the
                    // listener turns back into null.
                    maxLoadThreads.setText(threads == null ? "" : ""+threads);
                    Integer maxent = gdamEntry.getMaxEntriesPerFile();
                    maxEntries.setText(maxent == null ? "" : ""+maxent);
    		    }
    		    
                Integer interval = gdamEntry.getCheckpointInterval();
                ckpIntervalText.setValue(interval);
                
    		    {
    		        // The schedule is held as strings of seconds since midnight; a non-numeric
    		        // string is passed to logger.unexpected and its result is thrown.
    		        List<String> vals = gdamEntry.getCheckpointSchedule();
    		        int[] times = new int[vals.size()];
    		        int n = 0;
    		        for (String str : vals) {
    		            try {
                            times[n++] = Integer.parseInt(str);
                        } catch (NumberFormatException e) {
                            throw logger.unexpected(e);
                        }
    		        }
    		        // Sorting numerically makes the displayed schedule chronological whatever
    		        // order the entry stores.
    		        Arrays.sort(times);
    		        StringBuilder sb = new StringBuilder();
    		        for (int t : times) {
    		            // Example: 61215 gives 17 hours, (1020 % 60) = 0 minutes and 15 seconds,
    		            // which is shown as "17:00:15"; 34200 gives 9 hours, 30 minutes and 0
    		            // seconds, which is shown as "09:30".
    		            int hours = (t / 3600);
    		            int mins  = (t / 60) % 60;
    		            int secs  = (t /  1) % 60;
    		            
    		            if (sb.length() > 0)
    		                sb.append(", ");
    		            
                        if (secs == 0) {
                            sb.append(String.format("%02d:%02d", hours, mins));
                        } else {
                            sb.append(String.format("%02d:%02d:%02d", hours, mins, secs));
                        }
    		            
    		        }
    		        // This setText fires the modify listener, which starts the schedule check, so
    		        // the text is parsed again and stored back into the entry.
    		        ckpSchedule.setText(sb.toString());
    		    }            
    		    
    		    break;
    		}
    		default:
    		    break;
    		}

        // Runs on every selection; for types other than IMGDAM it returns without touching the
        // table.
        redisplayIndexes();
        
	}
	
    private void updateEditor()
    {
        // Reports the entry's own change state to the panel after every edit.
        setChanges(entryHasChanges(), true);
    }
    
    
    boolean entryHasChanges () {
        return gdamEntry.hasChanges();
    }
    
    @Override
    boolean displayEmpty() { 
        // The panel shows as empty exactly when the editor has no selected entry.
        return d3mEditor.currentSelected == null; 
    }

}
