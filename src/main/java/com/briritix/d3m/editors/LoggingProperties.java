package com.briritix.d3m.editors;

import com.briritix.d3m.widgets.Widgets;
import com.briritix.logconfig.AppSpecificSettings;
import com.briritix.logconfig.StreamChangeListener;
import com.briritix.logconfig.editors.LogStreamViewer;
import com.briritix.logconfig.stream.BaseLogStream;
import com.briritix.util.BriritixUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Class to handle the properties area when the Logging item is selected.
 *
 */
public class LoggingProperties extends D3MProperties {

    /**
     * AppSpecificSettings, which keeps settings specific to the application.
     */
    private AppSpecificSettings d3AppSettings;

    /**
     * Log stream viewer which displays the options of the edited log stream.
     */
    private LogStreamViewer logStreamViewer;

    /**
     * The stream saved before editing.
     */
    private BaseLogStream savedStream;

    /**
     * The edited stream
     */
    private BaseLogStream editedStream;

    public LoggingProperties(D3MEditor<?> editor, AppSpecificSettings d3AppSettings) {
        super(editor, Widgets.ScrollType.NONE, SWT.NONE);
        this.d3AppSettings = d3AppSettings;
        fillContents();
    }

    /**
     * @see com.briritix.d3m.editors.D3MProperties#fillContents()
     */
    void fillContents() {
        logStreamViewer = new LogStreamViewer(top, SWT.NONE, d3AppSettings);
        logStreamViewer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        logStreamViewer.setStreamChangeListener(new StreamChangeListener() {
            /**
             * @see com.briritix.logconfig.StreamChangeListener#streamChanged
             */
            public void streamChanged(boolean isChanged) {
                // Changed state comes from comparing the edited stream with the snapshot, not from
                // isChanged, so editing back to the original values clears it. Either side may be
                // null.
                setChanges(!BriritixUtil.checkEqualsWhenNull(editedStream, savedStream), true);
            }
        });
    }

    /**
     * @see com.briritix.d3m.editors.D3MProperties#redisplay()
     */
    void redisplay() {
        // With no selection, the previous title and snapshot are left as they are. displayEmpty
        // reports the empty state.
        editedStream = (BaseLogStream) d3mEditor.currentSelected;
        if (editedStream == null) {
            return;
        }
        String title = "Log Stream \"" + editedStream.toString() + "\"";
        setTitle(title, title + " for configuration of "
                + "directory server's logging");
        d3mEditor.removableSelected(true, title);
        // The snapshot is taken before the viewer gets the stream, because the viewer edits
        // editedStream, which is the editor's currentSelected, in place.
        savedStream = editedStream.createCopy();
        logStreamViewer.setLogStream(editedStream);
    }

    /**
     * @see com.briritix.d3m.editors.D3MProperties#displayEmpty()
     */
    boolean displayEmpty() {
        return ((d3mEditor.currentSelected == null));
    }
}
