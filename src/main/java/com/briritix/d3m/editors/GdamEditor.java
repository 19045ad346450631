/*
 * Lists every GDAM configuration entry from the context's GDAM manager and shows the selected one
 * in a GDAMProperties panel. redisplay rebuilds the list, and itemSelected refreshes the panel.
 * reset and apply reload or commit the selected entry, and postApply, which the panel's Build
 * indexes task also calls, reloads the entry and redraws the index table.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MNonTaskUtil;
import com.briritix.d3m.DSAContext;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMManager;

import org.eclipse.swt.widgets.Composite;

public class GdamEditor extends D3MEditor<GDAMEntry> {
    
    private GDAMProperties	gdamProperties;
    

    public GdamEditor(Composite parent, DSAContext dsaContext) {
        super(parent, dsaContext, false);
        createRightContents(0);
    }

    @Override
    void fillRightContents() {
        gdamProperties = new GDAMProperties(this);
    }
    

    /**
     * When rebuilding the list, attempt to keep the same thing
     * selected if a new list was built with the selection.
     */
    @Override
    public void redisplay() {
        GDAMManager manager = dsaContext.getDS().getConfigManager().getGdamManager();
        
        // The previous selection is looked up again by DN in the fresh map so the same entry stays
        // selected after a rebuild.
        GDAMEntry first = (currentSelected != null) ? manager.get(currentSelected.getDN()) : null;
        listBrowser.clearAll();
        for (GDAMEntry entry : manager.get().values()) {
            // If the old selection is gone or there was none, the first entry in map iteration
            // order is selected.
            if (first == null)
                first = entry;
            listBrowser.addItem(entry);
        }
        currentSelected = first;
        if (first != null) {
            listBrowser.setSelected(first);
        } else {
            // With an empty list nothing can be selected, so the panel is refreshed directly to
            // show its empty state.
            itemSelected();
        }
    }

    
    /**
     * Executed when a selection is made.
     */
    @Override
    void itemSelected() {
        gdamProperties.updateControls();
    }

    @Override
    void reset() {
        try {
            // Reloads the selected entry; a ConfigOpFailedException is passed to logger.unexpected
            // and its result is thrown.
            currentSelected.load(null);
        } catch (ConfigOpFailedException e) {
            throw logger.unexpected(e);
        }
        itemSelected();
    }


    @Override
    void apply() throws DSAPIException, D3MException {
        currentSelected.commit();
        // Indexes are reloaded after the commit so the index states reflect the committed entry.
        currentSelected.loadIndexes();
    }


    @Override
    public void postApply() {
        reset();
        gdamProperties.redisplayIndexes();
    }
    
    @Override
    public void selectFunction(D3MNonTaskUtil.D3MFunction fun, Object... args) {
        // The function argument is ignored; only a call with exactly one argument, the entry key,
        // selects anything.
        if (args == null || args.length != 1)
            return;
        try {
            // A non-String argument fails the cast before any state changes, and the empty catch
            // leaves the current selection as it was.
            GDAMEntry entry = dsaContext.getDS().getConfigManager().getGdamManager().get((String)args[0]);
            listBrowser.setSelected(entry);
            currentSelected = entry;
            itemSelected();
        } catch (ClassCastException e) {
        }
    }
    
}
