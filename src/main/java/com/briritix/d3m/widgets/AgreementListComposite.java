/*
 * Shows the monitored shadowing agreements as a table with one summary row per agreement tuple,
 * which can be expanded into a supplier row and a consumer row. The per-tuple expand and selection
 * state lives in a synchronized sorted map that survives every redraw.
 * rebuildListAndUpdateListBrowser first makes the map's keys match AccumulatedShadowInfo, then
 * queues updateListBrowserFromTupleStates on the UI thread. That method clears the ListBrowser,
 * regenerates all rows from the map, restores the selection and reports the worst status through
 * the callback. The providers set up in the constructor render each row by its type, and the icon
 * clicks and both menus change the map and then redraw.
 */
package com.briritix.d3m.widgets;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.Icons;
import com.briritix.d3m.dialog.AgreementDetailsDialog;
import com.briritix.d3m.images.D3MImages;
import com.briritix.d3m.shadowing.AccumulatedShadowInfo;
import com.briritix.d3m.shadowing.AgreementStatus;
import com.briritix.d3m.shadowing.OneLineAgreementStatus;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.AgreementTuple;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.ShadowAgreement;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class AgreementListComposite extends Composite {
	private static final int COLUMN_INDEX_OFFSET = 1; // first one is icon
	private static final Logger logger = Logger.getLogger();
	// constants
    private static final String emptyTableString = "";
    
    /**
     * Width in pixels of the expand/collapse image; it sizes the icon column and is the horizontal
     * limit for icon clicks in inIcon.
     */
    static final int iconWidth = D3MImages.expandedIcon.getImageData().width;
    
    
    /**
     * Internal class to manage table item states.
     */
    private static class TupleState {
        /**
         * One per agreement tuple, kept in tupleStates across redraws so that expansion and
         * selection are not lost when every row object is recreated.
         */
        boolean isExpanded = false;
        boolean summarySelected = false;
        boolean supplierSelected = false;
        boolean consumerSelected = false;
        
        /**
         * updateSelection calls this on every tuple before setting a single flag, so at most one
         * flag in the whole map is set after a selection.
         */
        void clearSelection() {
            consumerSelected = false;
            supplierSelected = false;
            summarySelected = false;
        }
        
        @Override
        public String toString() {
            String base = isExpanded ? "expanded" : "collapsed";
            if (summarySelected) {
                return "summarySelected "+base;
            }
            if (supplierSelected) {
                return "supplierSelected "+base;
            }
            if (consumerSelected) {
                return "consumerSelected "+base;
            }
            return base;
        }
    }
    
    /**
     * Rows are drawn in this map's key order. Iterating the key set of a synchronized map needs
     * the map's own lock, which is why the loops over it below are wrapped in synchronized
     * (tupleStates).
     */
    private final SortedMap<AgreementTuple,TupleState> tupleStates = 
        Collections.synchronizedSortedMap(new TreeMap<AgreementTuple,TupleState>());
    
    public interface AgreementListCallback {
        /**
         * Callback when a selection changes in the list.
         */
        public void selectionChanged();
        /**
         * Callback with the worst status of all agreements in the list
         * @param icon icon of that status, or null if there are no agreements
         */
        public void statusChanged(Image icon);
    }
    /**
     * May be null; every use checks for null first.
     */
    private AgreementListCallback callback = null;
    
    // limited number of columns, stored here as they are displayed
    // don't know if this will work when the columns are re-ordered
    private enum Columns {
        /**
         * index is the table column, which is the data column plus COLUMN_INDEX_OFFSET: SHADOW
         * area is table column 1 and STATUS is table column 5, because table column 0 holds the
         * icon.
         */
        AREA_NAME_COLUMN(0, "Shadow Area", 12),
        SUPPLIER_COLUMN(1, "From", 20),
        CONSUMER_COLUMN(2, "To", 20),
        LAST_UPDATED(3, "Last Shadow Update", 18),
        STATUS(4, "Status", 28);
        
        public int index;
        public int width;
        public String heading;
        
        Columns(int dataColumn, String heading, int width) {
            this.index = dataColumn + COLUMN_INDEX_OFFSET;
            this.heading = heading;
            this.width = width;
        }
        
        /**
         * Linear search by table column; returns null for column 0 (the icon column) and for any
         * index past STATUS.
         */
        public static Columns getColumn(int index) {
            for (Columns col : Columns.values()) {
                if (col.index == index) {
                    return col;
                }
            }
            return null;
        }
    }
    
    
    /**
     * EMPTY_TABLE marks the single placeholder row that is shown when there are no tuples; it is
     * the only type with a null tuple.
     */
    private enum TableItemType {
        EMPTY_TABLE,        // not a real item 
        AGREEMENT_SUMMARY,
        SUPPLIER_INFO,
        CONSUMER_INFO
    }
    /***
     * Stuff that may be displayed in the list.
     */
    private static class TableItem {
        /**
         * A row object. It is rebuilt on every redraw, so nothing stored here outlasts one redraw;
         * lasting state belongs in TupleState.
         */
        private final TableItemType type;
        private final AgreementTuple tuple;
        /**
         * Not set by any constructor; updateListBrowserFromTupleStates assigns it after building
         * summary, supplier and consumer rows.
         */
        private OneLineAgreementStatus oneLineStatus;
        private boolean isExpanded;
        /**
         * Null for the placeholder and for summary rows, and null for an info row when
         * AccumulatedShadowInfo had no agreement for that side.
         */
        private ShadowAgreement shadowAgreement = null;
        
        /**
         * Set during the redraw, so a summary row and its child rows share one shade.
         */
        public Color backgroundColor = null;
        
        /**
         * Constructor for the empty table item.
         */
        public TableItem() {
            tuple = null;
            type = TableItemType.EMPTY_TABLE;
        }
        
        /**
         * Constructor for a shadowing agreement summary row.
         * @param tuple The tuple to summarise
         * @param isExpanded Whether the renderer is to show the consumer and supplier info
         */
        public TableItem(AgreementTuple tuple, boolean isExpanded) {
            this.tuple = tuple;
            this.type = TableItemType.AGREEMENT_SUMMARY;
            this.isExpanded = isExpanded;
        }
        
        /**
         * Constructor for a shadowing agreement information item
         * @param tuple
         * @param type consumer or supplier
         * @param shadowAgreement Only set if we can actually get it, otherwise null.
         */
        public TableItem(AgreementTuple tuple, TableItemType type, ShadowAgreement shadowAgreement) {
            this.tuple = tuple;
            this.type = type;
            this.shadowAgreement = shadowAgreement;
        }
        
        
        public AgreementTuple getTuple() {
            return tuple;
        }
        
        public ShadowAgreement getShadowAgreement() {
            return shadowAgreement;
        }
        
        /**
         * The placeholder returns null without touching oneLineStatus, which it never receives.
         */
        public Date getLastSuccess() {
            if (type == TableItemType.EMPTY_TABLE) {
                return null;
            }
            return oneLineStatus.getLastSuccessTime();
        }
        
        public TableItemType getType() {
            return type;
        }
        
        public boolean isExpanded() {
            return isExpanded;
        }
        
        /**
         * Info rows without a shadow agreement get a fixed explanation; all other real rows show
         * the status message of their own oneLineStatus.
         */
        public String getToolTip() {
            switch (type) {
            case EMPTY_TABLE:
                return "No agreement information available. This table will be populated when you connect to a server that has shadowing agreements"; 
            case AGREEMENT_SUMMARY:
                return oneLineStatus.getStatusMessage();
            case CONSUMER_INFO:
                if (shadowAgreement == null) {
                    return "No consumer agreement information available because there is no management connection to this server";
                } 
                return oneLineStatus.getStatusMessage();
            case SUPPLIER_INFO:
                if (shadowAgreement == null) {
                    return "No supplier agreement information available because there is no management connection to this server";
                } 
                return oneLineStatus.getStatusMessage();
            }
            return null;
        }
        
        public String toString() {
            return "TableItem type="+type+" for "+tuple;
        }
    }

    /**
     * Alternating shades are chosen per tuple and not per row, so an expanded group keeps one
     * colour: tuples 0, 1 and 2 get white, light grey and white.
     */
    public static final Color[] groupColors = {
        SWTResourceManager.getColor(0xff, 0xff, 0xff),
        SWTResourceManager.getColor(0xee, 0xee, 0xee)
    };
    private static final int numColors = groupColors.length;

    private Font normalFont = null;
    private Font italicFont = null;
    private Font boldFont = null;
    
    // Actual GUI widgets
    private ListBrowser<TableItem> listBrowser; 
    
    /**
     * Builds column arrays with one more entry than Columns, so with five data columns both arrays
     * have six entries and entry 0 is the icon column.
     */
    public AgreementListComposite(Composite composite, AgreementListCallback callback) {
        super(composite, SWT.NONE);
        this.callback  = callback;
        
        setLayout(new FillLayout());

        // Create list of all columns
        int numDataColumns = Columns.values().length;
        
        int columnWidth[] = new int[numDataColumns+1];
        String[] columnHeading = new String[numDataColumns+1];
        int i = 0;
        columnHeading[0] = ""; 
        // The icon column is the only width given as a negative value: the icon width plus 7
        // pixels of room.
        columnWidth[0] = -1 * (iconWidth+7); // room for the expand/collapse icon
        i++;
        for (Columns col : Columns.values()) {
            columnWidth[i] = col.width;
            columnHeading[i] = col.heading;
            ++i;
        }
        
        // Make list browser widget, with the icon column not resizable
        listBrowser = new ListBrowser<TableItem>(this, SWT.NONE, columnWidth, columnHeading);
        listBrowser.setTableColumnToResize(0, false);
        
        // Add selection listener to it.
        listBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
                // Records the new selection in tupleStates so that the next redraw, which creates
                // new row objects, can select the matching row again.
                TableItem selectedTableItem = listBrowser.getSelected();
				updateSelection(selectedTableItem);
				makeUIConsistent(listBrowser.getSelected());
				if (AgreementListComposite.this.callback != null) {
				    AgreementListComposite.this.callback.selectionChanged();
				}
			}
		});
        // Add some code to handle opening the agreement
        listBrowser.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
			    // A double-click on the placeholder does nothing, because doDoubleClick returns
			    // when the tuple is null.
			    TableItem selectedTableItem = listBrowser.getSelected();
			    if (selectedTableItem != null) {
			        doDoubleClick(selectedTableItem);
			    }
			}
		});
        // Make clicking on the expand/contract icon work
        listBrowser.setTableMouseListener(new ListBrowser.TableMouseListener<TableItem>() {
            /**
             * Checks whether a mouse button event occurred on the expand/contract icon.
             * @param item
             * @param columnIndex
             * @param xOffset
             * @param button
             * @return the tuple state of the item if the first button was used on its icon, null otherwise
             */
            private TupleState inIcon(TableItem item, int columnIndex, int xOffset, int button) {
                // Returns a state only for button 1, in table column 0, on a summary row whose
                // tuple is still in the map, with the pointer no further right than iconWidth; if
                // the icon were 16 pixels wide, an offset of 20 would not count.
                if (button != 1) {
                    return null;
                }
                // AREA_NAME_COLUMN.index 1 minus the offset 1 gives table column 0, the icon
                // column.
                if (columnIndex != Columns.AREA_NAME_COLUMN.index - COLUMN_INDEX_OFFSET) {
                    return null;
                }
                if (item.type != TableItemType.AGREEMENT_SUMMARY) {
                    return null;
                }
                AgreementTuple tuple = item.tuple;
                if (tuple == null) {
                    return null;
                }
                TupleState tuplestate = tupleStates.get(tuple);
                if (tuplestate == null) {
                    return null;
                }
                if (xOffset > iconWidth) {
                    return null;
                }
                return tuplestate;
            }
            @Override
            public void mouseUp(TableItem item, int columnIndex, int xOffset, int button) {
                TupleState tuplestate = inIcon(item, columnIndex, xOffset, button);
                if (tuplestate == null) {
                    return;
                }
                // Toggles on mouse up and redraws at once; this runs in a mouse event, so it is
                // already on the UI thread.
                tuplestate.isExpanded = !tuplestate.isExpanded;
                updateListBrowserFromTupleStates();
            }

            @Override
            public void mouseDown(TableItem item, int columnIndex, int xOffset, int button) {
                TupleState tuplestate = inIcon(item, columnIndex, xOffset, button);
                if (tuplestate == null) {
                    return;
                }            
            }

            @Override
            public void mouseDoubleClick(TableItem item, int columnIndex, int xOffset, int button) {
            }
        });
        
        // Set provider for getting the text
        listBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<TableItem>() {
            @Override
            public String getText(TableItem tableItem, int index) {
                // Table column 0 maps to no Columns value, so the icon column never shows text.
                Columns col = Columns.getColumn(index);
                if (col == null) {
                    return null;
                }
                if (tableItem.getType() == TableItemType.EMPTY_TABLE) {
                    if (col == Columns.AREA_NAME_COLUMN) {
                        // The placeholder shows text only in the area column, and nothing in the
                        // others.
                        return emptyTableString;
                    }
                    return null;
                }
                TableItemType itemType = tableItem.getType();
                AgreementTuple tuple = tableItem.getTuple();
                ShadowAgreement shadowAgreement = tableItem.getShadowAgreement();
                switch (col) {
                
                // AREA_NAME_COLUMN -------------------------------------------------
                case AREA_NAME_COLUMN:
                    switch (itemType) {
                    case AGREEMENT_SUMMARY:
                        // Only summary rows show the area name; the child rows show a fixed label
                        // in this column instead.
                        return tuple.getAreaName().toString();
                    case CONSUMER_INFO:
                        return "Consumer Info";
                    case SUPPLIER_INFO:
                        return "Supplier Info";
                    }
                    return null;
                
                // CONSUMER_COLUMN -------------------------------------------------
                case CONSUMER_COLUMN:
                    switch (itemType) {
                    case AGREEMENT_SUMMARY:
                        // A summary row shows the DSA's group DN, if there is one, in its own
                        // side's column; the consumer info row shows the consumer's bind profile
                        // name, and the supplier info row shows nothing here.
                        return getSummaryDSADN(tuple.getConsumerDN());
                    case CONSUMER_INFO:
                        return getDisplayName(tuple.getConsumerDN());
                    }
                    return null;
                
                // SUPPLIER_COLUMN -------------------------------------------------
                case SUPPLIER_COLUMN:
                    switch (itemType) {
                    case AGREEMENT_SUMMARY:
                        // Same scheme as the consumer column: the summary shows the group or DSA
                        // DN and the supplier info row shows the bind profile name.
                        return getSummaryDSADN(tuple.getSupplierDN());
                    case SUPPLIER_INFO:
                        return getDisplayName(tuple.getSupplierDN());
                    }
                    return null;
                
                // LAST_UPDATED -------------------------------------------------
                case LAST_UPDATED:
                    // getLastSuccess reads oneLineStatus, which is set on every real row during
                    // the redraw.
                    Date date = tableItem.getLastSuccess();
                    if (date != null) {
                        return D3MUtil.formatDateForMe(date); 
                    } 
                    // Do we have shadow information?
                    if (tableItem.getType() != TableItemType.AGREEMENT_SUMMARY && tableItem.getShadowAgreement() == null) {
                        // Blank for an info row without agreement data; a summary row, or an info
                        // row that has data but no success time, reads "Never updated".
                        return null;
                    // We have, but no time of a successful update
                    } else {
                        return "Never updated";
                    }
                    
                case STATUS:
                    OneLineAgreementStatus status = tableItem.oneLineStatus;
                    if (status != null) {
                        return status.getDescription();
                    }
                    return null;
                }
                return null;
            }
            // Image provider
            @Override
            public Image getImage(TableItem tableItem, int index) {
                TableItemType itemType = tableItem.getType();
                // First, the expand contract icons
                if (index == Columns.AREA_NAME_COLUMN.index - COLUMN_INDEX_OFFSET) {
                    if (itemType == TableItemType.AGREEMENT_SUMMARY) {
                        if (tableItem.isExpanded) {
                            return D3MImages.expandedIcon;
                        } else {
                            return D3MImages.collapsedIcon;
                        }
                    }
                    return null;
                }
                // subsequent icons
                AgreementTuple tuple = tableItem.getTuple();
                // Only the placeholder has a null tuple, so it gets no images beyond column 0.
                if (tuple == null) {
                    return null;
                }
                Columns col = Columns.getColumn(index);
                if (col == null) {
                    return null;
                }
                switch (col) {
                // Table column 1 shows the row's own status icon next to the area name.
                case AREA_NAME_COLUMN: // the status icon of the row
                    OneLineAgreementStatus status = tableItem.oneLineStatus;
                    if (status == null) {
                        return null;
                    }
                    return status.getIcon();
                    
                case SUPPLIER_COLUMN:
                    // The group icon is shown only on summary rows, and only when the DSA belongs
                    // to a group.
                    return itemType == TableItemType.AGREEMENT_SUMMARY ? getDNImage(tuple.getSupplierDN()) : null;
                case CONSUMER_COLUMN:
                    return itemType == TableItemType.AGREEMENT_SUMMARY ? getDNImage(tuple.getConsumerDN()) : null;
                case LAST_UPDATED:
                case STATUS:
                default:
                    return null;
                }
            }
        });
        // Font provider
        listBrowser.setFontProvider(new ListBrowser.FontProvider<TableItem>() {
            @Override
            public Font getFont(Font defaultFont, TableItem element, int columnIndex) {
                if (element == null) {
                    return null;
                }
                
                // no font for the icon column
                if (columnIndex == Columns.AREA_NAME_COLUMN.index - COLUMN_INDEX_OFFSET) {
                    return null;
                }
            
                // The first default font seen becomes the base for the bold and italic variants;
                // from then on the same three fonts are used.
                if (normalFont == null) {
                    normalFont = defaultFont;
                    boldFont = SWTResourceManager.getBoldFont(normalFont);
                    italicFont = SWTResourceManager.getItalicFont(normalFont);
                }
                
                Columns column = Columns.getColumn(columnIndex);
                if (element.getType() == TableItemType.EMPTY_TABLE) {
                    return null;
                }
                switch (column) {
                // The area column is bold on summary rows and italic on supplier and consumer
                // rows; the other columns fall through to null and keep the default font.
                case AREA_NAME_COLUMN:
                    if (element.getType() == TableItemType.CONSUMER_INFO) {
                        return italicFont;
                    }
                    if (element.getType() == TableItemType.SUPPLIER_INFO) {
                        return italicFont;
                    }
                    return boldFont;
                case CONSUMER_COLUMN:
                case SUPPLIER_COLUMN:
                case STATUS:
                case LAST_UPDATED:
                }
                return null;
            }
        });
        // Colour provider
        listBrowser.setColorProvider(new ListBrowser.ColorProvider<AgreementListComposite.TableItem>() {

            @Override
            public Color getBackground(TableItem element, int columnIndex) {
                // The placeholder row has no colour set and so gets null here.
                return element.backgroundColor;
            }

            @Override
            public Color getForeground(TableItem element, int columnIndex) {
                switch (element.type) {
                case EMPTY_TABLE:
                }
                return null;
            }
        });
        // Make tooltips
        listBrowser.setToolTipProvider(new ListBrowser.ToolTipProvider<TableItem>() {
            @Override
            public String getToolTip(TableItem tableItem) {
                return tableItem.getToolTip();
            }
        });
    
        // Make a popup menu 
        Menu popup = new Menu(listBrowser);
        // The same setup runs for the toolbar drop-down in createMenuOnToolBar, so both menus act
        // on the list's current selection.
        setupAgreementsMenu(popup);
        listBrowser.setMenu(popup);
        
        // Populate the list
        rebuildListAndUpdateListBrowser(); 
    }
    
    /**
     * Summary rows show the group DN when the DSA belongs to one and the DSA's own DN otherwise.
     */
    private String getSummaryDSADN(DN dn) {
        DN groupDN = AccumulatedShadowInfo.getGroupOfDSA(dn);
        if (groupDN != null) {
            return groupDN.toString();
        }
        return dn.toString();
    }

    /**
     * Shows the bind profile name if one is known; if not, the group only chooses the placeholder
     * text: "<No info on master>" when the DSA is in a group, and "<Bind profile not found>" when
     * it is not.
     */
    private String getDisplayName(DN dn) {
        DN groupDN = AccumulatedShadowInfo.getGroupOfDSA(dn);
        String bindProfileName = AccumulatedShadowInfo.getBindProfileName(dn);
        if (bindProfileName == null) {
            return groupDN == null ? "<Bind profile not found>" : "<No info on master>";
        } else {
            return bindProfileName;
        }
    }
    
    /**
     * Returns the group icon for DSAs that belong to a group, and null otherwise.
     */
    private Image getDNImage(DN dn) {
        DN groupDN = AccumulatedShadowInfo.getGroupOfDSA(dn);
        if (groupDN != null) {
            return D3MImages.groupIcon;
        }
        return null;
    }
    
    /**
     * Actual code to do the updating from the map of tuple states.
     * Called from the UI thread (indeed so since it manipulates the widget). 
     */
    private void updateListBrowserFromTupleStates() {
        // Every row is recreated from tupleStates; the selection is carried over by the flags in
        // TupleState, since the old row objects are gone.
        listBrowser.clearAll();
        TableItem selectedItem = null;
        // Find the worst of everything
        AgreementStatus worstStatus = null;

        // Counts tuples, not rows, so child rows take the same shade as their summary.
        int rowNumber = 0;
        Set<AgreementTuple> keys = tupleStates.keySet();
        // The whole traversal holds the map's lock, so puts and removes made by
        // rebuildListAndUpdateListBrowser on another thread wait until it is done.
        synchronized (tupleStates) {
            for (Iterator<AgreementTuple> iterator = keys.iterator(); iterator.hasNext();) {
                Color backgroundColor = groupColors[rowNumber++ % numColors];
                AgreementTuple curTuple = iterator.next();
                TupleState tuplestate = tupleStates.get(curTuple);
                // add the agreement summary info
                TableItem summary = new TableItem(curTuple, tuplestate.isExpanded);

                // Work out aggregated status of everything for the row icon
                summary.oneLineStatus = new OneLineAgreementStatus(curTuple);
                // Keeps the larger of the running value and this tuple's getBestStatus() result;
                // it starts as null, so with no tuples the callback receives null.
                worstStatus = BriritixUtil.getLargerEnum(worstStatus, summary.oneLineStatus.getBestStatus());
        
                summary.backgroundColor = backgroundColor;
                // And add the summary row to the list
                listBrowser.addItem(summary);
                // The last flagged row becomes selectedItem; because updateSelection leaves at
                // most one flag set, at most one row qualifies.
                if (tuplestate.summarySelected) {
                    selectedItem = summary;
                }
                // If we are expanded, add consumer and supplier kids to the list
                if (summary.isExpanded()) {
                    // The agreements and side summaries are fetched only for expanded tuples; a
                    // null agreement switches the tooltip and the "Last Shadow Update" text to
                    // their no-data forms.
                    ConsumerAgreement consumerAgreement = AccumulatedShadowInfo.getConsumerAgreement(curTuple);
                    SupplierAgreement supplierAgreement = AccumulatedShadowInfo.getSupplierAgreement(curTuple);

                    // Get the status
                    OneLineAgreementStatus supplierStatus = AccumulatedShadowInfo.getSupplierStatusSummary(curTuple);
                    OneLineAgreementStatus consumerStatus = AccumulatedShadowInfo.getConsumerStatusSummary(curTuple);
                    
                    // The supplier row is always added before the consumer row, directly under its
                    // summary.
                    TableItem supplier = new TableItem(curTuple, TableItemType.SUPPLIER_INFO, supplierAgreement);
                    supplier.oneLineStatus = supplierStatus;
                    supplier.backgroundColor = backgroundColor;
                    listBrowser.addItem(supplier);
                    if (tuplestate.supplierSelected) {
                        selectedItem = supplier;
                    }
                    TableItem consumer = new TableItem(curTuple, TableItemType.CONSUMER_INFO, consumerAgreement);
                    consumer.oneLineStatus = consumerStatus;
                    consumer.backgroundColor = backgroundColor;
                    listBrowser.addItem(consumer);
                    if (tuplestate.consumerSelected) {
                        selectedItem = consumer;
                    }
                }
            }
        }
        // If we are empty, we add a dummy row
        if (listBrowser.getItemCount() == 0) {
            // The placeholder keeps the table from ever being empty and supplies the explanatory
            // tooltip.
            listBrowser.addItem(new TableItem());
        }
        // Passes null when no flag was set, for example when the previously selected tuple was
        // removed.
        listBrowser.setSelected(selectedItem);
                
        if (callback != null) {
            // The icon of the worst status, or null when there are no tuples.
            callback.statusChanged(worstStatus == null ? null : worstStatus.getIcon());
        }
    }
    
    /**
     * Makes tupleStates match AccumulatedShadowInfo and then schedules a redraw. Every key starts
     * as a removal candidate, and each tuple that is still reported is taken off that set. New
     * tuples get a collapsed, unselected state, and tuples that are still reported keep their
     * state.
     */
    public void rebuildListAndUpdateListBrowser() {
        Set<AgreementTuple> keysToRemove  = new HashSet<AgreementTuple>();
        keysToRemove.addAll(tupleStates.keySet());
        Iterator<AgreementTuple> iterator = AccumulatedShadowInfo.iterator();
        while (iterator.hasNext()) {
            AgreementTuple curTuple = iterator.next();
            keysToRemove.remove(curTuple);
            
            TupleState tupleState = tupleStates.get(curTuple);
            if (tupleState == null) {
                tupleState = new TupleState();
                tupleStates.put(curTuple, tupleState);
            }
        }
        
        // Whatever is left was not reported by AccumulatedShadowInfo, so its state is dropped and
        // its rows go away on the next redraw.
        for (Iterator<AgreementTuple> iter = keysToRemove.iterator(); iter.hasNext();) {
            AgreementTuple element = iter.next();
            tupleStates.remove(element);
            
        }
        // The redraw is queued on the default display's UI thread rather than run directly, so
        // this method can be called from other threads; the constructor's first fill also appears
        // only when the queue runs.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                updateListBrowserFromTupleStates();
            }
        });
    }
    
    /***
     * Function to make UI changes that depend on whether something is selected or not.
     * @param tableItem
     */
    private void makeUIConsistent(TableItem tableItem) {
        // collapsed/expanded don't need to be updated here as rows must be selected for menus to appear.
    }
    
    /**
     * Returns the tuple of any selected row, whether summary, supplier or consumer; it returns
     * null when nothing is selected or when the placeholder is selected.
     */
    public AgreementTuple getSelectedAgreement() {
        TableItem tableItem = listBrowser.getSelected();
        if (tableItem == null) {
            return null;
        }
        return tableItem.getTuple();
    }
    
    /**
     * A null selection returns early and leaves the old flags as they were, so the next redraw
     * restores the previous row.
     */
    private void updateSelection(TableItem tableItem) {
        if (tableItem == null) {
            return;
        }
        // First unselect everything 
        synchronized (tupleStates) {
            for (AgreementTuple curTuple : tupleStates.keySet()) {
                TupleState state = tupleStates.get(curTuple);
                state.clearSelection();
            }
        }
        // Selecting the placeholder leaves every flag cleared.
        if (tableItem.type == TableItemType.EMPTY_TABLE) {
            return;
        }
        // The tuple may have been removed from the map since this row was drawn.
        TupleState tupleState = tupleStates.get(tableItem.tuple);
        if (tupleState == null) {
            return;
        }
        switch (tableItem.type) {
        case AGREEMENT_SUMMARY:
            tupleState.summarySelected = true;
            break;
        case SUPPLIER_INFO:
            tupleState.supplierSelected = true;
            break;
        case CONSUMER_INFO:
            tupleState.consumerSelected = true;
            break;
        }
    }
    
    // Opens the details dialog on the tab matching the item type
    private void doDoubleClick(TableItem tableItem) {
        // Maps the row type to the dialog tab: summary opens SUMMARY, the supplier row opens
        // SUPPLIER and the consumer row opens CONSUMER; the placeholder is stopped by its null
        // tuple.
        AgreementDetailsDialog.TAB_TYPE tabType = null;
        if (tableItem.tuple == null) {
            return;
        }
        switch (tableItem.type) {
        case AGREEMENT_SUMMARY:
            tabType = AgreementDetailsDialog.TAB_TYPE.SUMMARY;
            break;
        case SUPPLIER_INFO:
            tabType = AgreementDetailsDialog.TAB_TYPE.SUPPLIER;
            break;
        case CONSUMER_INFO:
            tabType = AgreementDetailsDialog.TAB_TYPE.CONSUMER;
            break;
        }
        
        if (tabType == null) {
            return;
        }

        // The dialog opens on this composite's shell with the row's tuple.
        AgreementDetailsDialog details = new AgreementDetailsDialog(this.getShell(), tableItem.tuple, tabType);
        details.open();
    }
    
    /**
     * Builds Expand, Collapse, a separator and View on the given menu; every item acts on
     * listBrowser's selected row, whichever menu holds them.
     */
    private void setupAgreementsMenu(Menu popup) {
        MenuItem expandAgreement = new MenuItem(popup, SWT.PUSH);
        expandAgreement.setText("Expand agreement");
        expandAgreement.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem tableItem = listBrowser.getSelected();
                if (tableItem == null) {
                    return;
                }                
                // Looks up the state of the selected row's tuple, which is gone if a rebuild
                // removed it after the row was drawn.
                TupleState tupleState = tupleStates.get(tableItem.tuple);
                if (tupleState == null) {
                    return;
                }
                // Redraws at once from the menu event so the child rows appear straight away.
                tupleState.isExpanded = true;
                updateListBrowserFromTupleStates();
            }
        });
        
        MenuItem collapseAgreement = new MenuItem(popup, SWT.PUSH);
        collapseAgreement.setText("Collapse agreement"); 
        collapseAgreement.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem tableItem = listBrowser.getSelected();
                if (tableItem == null) {
                    return;
                }                
                TupleState tupleState = tupleStates.get(tableItem.tuple);
                if (tupleState == null) {
                    return;
                }
                // Collapsing drops the tuple's child rows on the redraw that follows.
                tupleState.isExpanded = false;
                updateListBrowserFromTupleStates();
            }
        });
        
        
        new MenuItem(popup, SWT.SEPARATOR);
        
        final MenuItem viewDetails = new MenuItem(popup, SWT.PUSH);
        viewDetails.setText("View agreement...");
        viewDetails.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem tableItem = listBrowser.getSelected();
                if (tableItem != null) {
                    // Does the same as a double-click on the selected row.
                    doDoubleClick(tableItem);
                }
            }
            
        });

        popup.addMenuListener(new MenuListener() {

            @Override
            public void menuHidden(MenuEvent e) {
                // Do nothing
            }

            @Override
            public void menuShown(MenuEvent e) {
                // Recomputed each time the menu opens: View is enabled for any real row. Expand
                // and Collapse are enabled only on a summary row, and only the one that matches
                // its state: a collapsed summary enables Expand, and a supplier row selected
                // enables neither.
                boolean expandAgreementEnabledState = false;
                boolean collapseAgreementEnabledState = false;
                boolean viewDetailsEnabledState = false;
                TableItem tableItem = listBrowser.getSelected();
                if (tableItem != null && tableItem.type != TableItemType.EMPTY_TABLE) {
                    viewDetailsEnabledState = true;
                    TupleState tupleState = tupleStates.get(tableItem.tuple);
                    if (tupleState != null && tupleState.summarySelected) {
                        collapseAgreementEnabledState = tupleState.isExpanded;
                        expandAgreementEnabledState = !collapseAgreementEnabledState;
                    }
                }
                viewDetails.setEnabled(viewDetailsEnabledState);
                expandAgreement.setEnabled(expandAgreementEnabledState);
                collapseAgreement.setEnabled(collapseAgreementEnabledState);
            }
        });
    }
    
    
    /**
     * Adds a menu to a tool bar that controls the agreement list behaviour.
     * @param shell The shell
     * @param toolbar The tool bar to add the new entry to
     */
    public ToolItem createMenuOnToolBar(final Shell shell, final ToolBar toolbar) {
        // Adds a drop-down tool item with its own copy of the agreements menu, and pops that menu
        // up just below the item when clicked.
        ToolItem agreementsMenu = new ToolItem(toolbar, SWT.DROP_DOWN);
        agreementsMenu.setText("Agreements...");
        agreementsMenu.setImage(Icons.getIcon("shadow.png"));
        agreementsMenu.setToolTipText("Options related to monitored shadow agreements");
        final Menu agreementsPopup = new Menu(shell, SWT.POP_UP);
        setupAgreementsMenu(agreementsPopup);
        agreementsMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                Rectangle toolitemBounds = agreementsMenu.getBounds();
                // Bottom-left corner of the tool item in toolbar coordinates: bounds x=40, y=0,
                // height=24 give (40, 24), which map converts to display coordinates for
                // setLocation.
                Point location = new Point(toolitemBounds.x, toolitemBounds.y + toolitemBounds.height);
                location = toolbar.getDisplay().map(toolbar, null, location);
                agreementsPopup.setLocation(location);
                agreementsPopup.setVisible(true);
            }
        });
        return agreementsMenu;
    }
    
}
