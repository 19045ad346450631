/*
 * Edits the directory server's log streams, with a list browser of the streams in an XMLLogConfig
 * on one side and a LoggingProperties panel for the selected stream on the other. redisplay
 * fetches the server's LogConfigObject and its stream configuration, then refreshLogStreamBrowser
 * rebuilds the list; the menu handlers and tasks dereference loggingConfig, so redisplay has to
 * run first. Creating and deleting a stream run in a D3MTask whose background step changes
 * loggingConfig and calls apply to commit at once. Renaming and "create similar" from the context
 * menu only change the in-memory configuration and flag the editor through updateButtons, leaving
 * the commit to apply.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MTask;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContext;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.LogConfigObject;
import com.briritix.logconfig.AppSpecificSettings;
import com.briritix.logconfig.LogUtils;
import com.briritix.logconfig.XMLLogConfig;
import com.briritix.logconfig.dialogs.AddLogStreamDialog;
import com.briritix.logconfig.dialogs.RenameStreamDialog;
import com.briritix.logconfig.stream.BaseLogStream;
import com.briritix.logconfig.stream.FileLogStream;
import com.briritix.util.BriritixUtil;

import java.util.Arrays;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The editor for Logging which displays a list of streams on the left and properties
 * of the selected stream on right. any log stream can be renamed, cloned or deleted
 * from UI.
 */
public class LoggingEditor extends D3MEditor<BaseLogStream> {

    /**
     * Server-side logging configuration object, re-read on every redisplay; when it is null,
     * loggingConfig becomes an empty XMLLogConfig. apply commits through it, and
     * initialiseWithDefaultValue takes its default event and audit streams.
     */
    private LogConfigObject logConfigObj;

    /*
     * XML based log configuration which has the list of log streams that are
     * configured.
     */
    private XMLLogConfig loggingConfig;

    /*
     * Properties area of selected LogStream.
     */
    private LoggingProperties loggingProperties;

    /**
     * Built in the constructor before the right-hand panel, because fillRightContents hands it to
     * LoggingProperties.
     */
    private AppSpecificSettings appSettings;

    public LoggingEditor(Composite top, DSAContext ctx) {
        super(top, ctx, false);
        createAppSpecificSettings();

        // Creating context menu for log stream browser.
        Menu contextMenu = new Menu(getShell(), SWT.POP_UP);

        final MenuItem renameStreamMenuItem = new MenuItem(contextMenu, SWT.PUSH);
        renameStreamMenuItem.setText("&Rename Stream");
        renameStreamMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                RenameStreamDialog dialog = new RenameStreamDialog(getShell(),
                        currentSelected);
                // A CANCEL result leaves the configuration untouched. Any other result applies the
                // rename.
                if (dialog.open() != Window.CANCEL) {
                    // The unchanged copy exists only for the comparison in updateButtons, so the
                    // first flag is false when the renamed copy compares equal to it, as when the
                    // dialog returns the same name and program.
                    BaseLogStream oldEntityCopy = currentSelected.createCopy();
                    BaseLogStream newEntityCopy = currentSelected.createCopy();
                    newEntityCopy.setStreamName(dialog.getStreamName());
                    newEntityCopy.setProgramName(dialog.getProgName());
                    // The original object is taken out of both the configuration and the browser
                    // and the renamed copy put in its place, so both hold the same new object;
                    // nothing is committed here.
                    loggingConfig.removeStream(currentSelected);
                    listBrowser.removeItem(currentSelected);
                    loggingConfig.addStream(newEntityCopy);
                    listBrowser.addItem(newEntityCopy);
                    listBrowser.setSelected(newEntityCopy);
                    updateButtons(!oldEntityCopy.equals(newEntityCopy), true);
                }
            }
        });

        final MenuItem cloneStreamMenuItem = new MenuItem(contextMenu, SWT.PUSH);
        cloneStreamMenuItem.setText("&Create Similar Stream");
        cloneStreamMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                AddLogStreamDialog dialog = new AddLogStreamDialog(getShell(),
                        LogUtils.APPLICATIONTYPE.MVAULT, false);
                if (dialog.open() != Window.CANCEL) {

                    String streamName = dialog.getStreamName();
                    String program = dialog.getProgram();

                    // handle duplicate streams.
                    if (loggingConfig.streamExists(streamName, program)) {

                        // Declining returns with nothing changed; accepting goes on to addStream
                        // with the existing stream still in the configuration.
                        if (!D3MUtil.queryDialog(getShell(), "Stream exists",
                                "Log Stream \"" + streamName
                                        + "\" for given program already exists.\n"
                                        + "Do you want to replace this"
                                        + " existing stream ?")) {
                            return;
                        }
                    }

                    BaseLogStream userStream = BaseLogStream.STREAMTYPES.createStream(dialog
                            .getType(), dialog.getStreamSubType(), streamName,
                            LogUtils.APPLICATIONTYPE.MVAULT, dialog.getLevelType()
                    );

                    // The program is set only when the dialog gave non-blank text; otherwise the
                    // stream keeps what createStream gave it.
                    if (BriritixUtil.hasNonWhiteSpaceContents(dialog.getProgram())) {
                        userStream.setProgramName(dialog.getProgram());
                    }
                    // The stream built from the dialog is passed to the selected stream's
                    // makeStreamSimilar, and its return value, not userStream, is what gets added
                    // and selected.
                    BaseLogStream newLogStream = currentSelected.makeStreamSimilar(userStream);

                    loggingConfig.addStream(newLogStream);
                    listBrowser.addItem(newLogStream);
                    listBrowser.setSelected(newLogStream);
                    updateButtons(true, true);
                }
            }
        });

        contextMenu.addMenuListener(new MenuListener() {

            public void menuHidden(MenuEvent e) {
                // do nothing.
            }

            // Both handlers dereference currentSelected, which refreshLogStreamBrowser leaves null
            // when the configuration has no streams, so the entries are disabled in that case.
            public void menuShown(MenuEvent e) {
                // unavailable options are disabled.
                renameStreamMenuItem.setEnabled((loggingConfig.getLogStreamList().size() > 0));
                cloneStreamMenuItem.setEnabled((loggingConfig.getLogStreamList().size() > 0));
            }
        });
        listBrowser.setMenu(contextMenu);
        createRightContents(0);
    }

    /**
     * @see com.briritix.d3m.editors.D3MEditor#apply()
     */
    void apply() throws DSAPIException, D3MException {
        // Commits the whole logging configuration held by logConfigObj, including any renamed or
        // similar streams added only in memory.
        logConfigObj.commitLoggingConfiguration();
    }

    @Override
    public void postApply() {
        refreshLogStreamBrowser();    // just update list
    }

    private void createAppSpecificSettings() {
        appSettings = new AppSpecificSettings(LogUtils.APPLICATIONTYPE.MVAULT);

        // Facility names the log stream viewer manages for this application type.
        String[] facilities = {"address", "dsap", "ldap", "rosap", "x509",
                "rfc4158", "dsa_gdam", "dsa_dap", "dsa_disp", "dsa_dsp",
                "dsa_gen", "dsa_init", "dsa_ldap", "dsa_sasl", "dsa_sec"
        };

        appSettings.setFacilitiesToBeManaged(Arrays.asList(facilities));
    }

    /**
     * @see com.briritix.d3m.editors.D3MEditor#fillRightContents
     */
    void fillRightContents() {
        loggingProperties = new LoggingProperties(this, appSettings);
    }

    /**
     * Called to set contents of the logstreamBrowser
     */
    private void refreshLogStreamBrowser() {
        // The selection is looked up again by name and program in the current loggingConfig,
        // because after redisplay the old object may belong to a replaced configuration. If the
        // lookup gives null, the first stream in sorted order is chosen. For example, with sorted
        // streams a and c after b was deleted, a becomes selected.
        BaseLogStream selectedStream = (currentSelected != null) ? loggingConfig.getStream(currentSelected.getStreamName(), currentSelected.getProgramName()) : null;

        listBrowser.clearAll();
        for (BaseLogStream stream : loggingConfig.getSortedLogStreamList()) {
            if (selectedStream == null) {
                selectedStream = stream;
            }
            listBrowser.addItem(stream);
        }
        currentSelected = selectedStream;

        if (selectedStream != null) {
            listBrowser.setSelected(selectedStream);
        } else {
            // With no streams there is nothing to select, so the properties panel is updated
            // directly and shows its empty state.
            itemSelected();
        }
    }

    /**
     * Update the properties of the currently selected logstream item
     */
    void itemSelected() {
        loggingProperties.updateControls();
    }

    /**
     * Reload the log configuration and refresh the stream list
     */
    public void redisplay() {
        logConfigObj = dsaContext.getDS().getConfigManager().getLogConfigObject();
        if (logConfigObj != null) {
            loggingConfig = logConfigObj.getDsaLogConfig();
        } else { // dummy references as placeholders.
            loggingConfig = new XMLLogConfig();
        }

        refreshLogStreamBrowser();
    }


    /**
     * @see com.briritix.d3m.editors.D3MEditor#reset()
     */
    void reset() {
        try {
            // A ConfigOpFailedException is not handled here; it is rethrown as the logger's
            // unexpected error. redisplay then picks up the reloaded configuration.
            dsaContext.getDS().getConfigManager().getLogConfigObject().load(null);
        } catch (ConfigOpFailedException e) {
            throw logger.unexpected(e);
        }
        redisplay();
    }

    public void createNewLogStream() {

        AddLogStreamDialog dialog = new AddLogStreamDialog(getShell(), LogUtils.APPLICATIONTYPE.MVAULT);

        if (dialog.open() != Window.CANCEL) {

            // create the stream.
            final BaseLogStream stream = BaseLogStream.STREAMTYPES.createStream(dialog.getType(),
                    dialog.getStreamSubType(), dialog.getStreamName(),
                    LogUtils.APPLICATIONTYPE.MVAULT, dialog.getLevelType()
            );

            if (BriritixUtil.hasNonWhiteSpaceContents(dialog.getProgram())) {
                stream.setProgramName(dialog.getProgram());
            }

            // Defaults are applied before the duplicate check, which is safe because
            // initialiseWithDefaultValue restores the stream name and program afterwards.
            initialiseWithDefaultValue(stream);
            // handle duplicate streams.
            if (loggingConfig.streamExists(stream.getStreamName(), stream.getProgramName())) {

                if (!D3MUtil.queryDialog(getShell(), "Stream exists",
                        "Log Stream \"" + stream.getStreamName()
                                + "\" for given program already exists.\n"
                                + "Do you want to replace this"
                                + " existing stream ?")) {
                    return;
                }
            }

            // The background step adds the stream and commits it. Only after that does the
            // foreground step put the stream in the browser and select it.
            new D3MTask(getShell(), "Creating Log Stream", "Create Log Stream", false, true) {

                @Override
                public void d3mBGTask() throws Exception {
                    loggingConfig.addStream(stream);
                    apply();
                }

                @Override
                public void d3mFGTask() {
                    listBrowser.addItem(stream);
                    listBrowser.setSelected(stream);
                }
            }.syncStart();
        }
    }


    /**
     * Only file streams of the EVENTS or AUDITS subtype take their settings from the server's
     * default event or audit stream; every other stream is left untouched.
     */
    private void initialiseWithDefaultValue(BaseLogStream addedStream) {

        if (addedStream instanceof FileLogStream) {

            FileLogStream stream = (FileLogStream) addedStream;
            String streamName = addedStream.getStreamName();
            String programName = addedStream.getProgramName();
            if (stream.getFileStreamSubType() == FileLogStream.FILE_STREAM_TYPES.EVENTS) {
                stream.setValuesFromAnotherStream(logConfigObj.getDefaultEventStream());

            } else if (stream.getFileStreamSubType() == FileLogStream.FILE_STREAM_TYPES.AUDITS) {
                stream.setValuesFromAnotherStream(logConfigObj.getDefaultAuditStream());
            }
            // setValuesFromAnotherStream also copies the default stream's name and program, so the
            // values read before it are put back.
            stream.setStreamName(streamName);
            stream.setProgramName(programName);
        }
    }


    /**
     * @see com.briritix.d3m.editors.D3MEditor#remove()
     */
    public void remove() {

        // The selected stream is removed and the change committed in the background. The
        // foreground redisplay then finds no match for it, so the first remaining stream is
        // selected.
        new D3MTask(getShell(), "Deleting Log Stream", "Delete Log Stream", false, true) {
            public void d3mBGTask() throws Exception {
                loggingConfig.removeStream(currentSelected);
                apply();
            }

            public void d3mFGTask() {
                redisplay();
            }
        }.start();
    }
}
