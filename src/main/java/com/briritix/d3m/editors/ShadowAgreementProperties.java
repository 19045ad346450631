package com.briritix.d3m.editors;

import com.briritix.d3m.D3MTask;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.dialog.GetDateTimeDialog;
import com.briritix.d3m.widgets.IntValUpdateListener;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ShadowAgreement;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.widgets.VLabel;

import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

/**
 * This is an abstract base class for the two specialized forms of
 * shadow agreements, the shadow supplier agreement, and the shadow
 * consumer agreement. It displays properties common to both of these two
 * subclasses. Note that loading, saving, and editing of shadow
 * agreements is handled elsewhere. This class is used to display the
 * properties of the shadow agreement loaded/saved/edited by the {@link D3MEditor}.
 * 
 */
public abstract class ShadowAgreementProperties extends D3MProperties
{
    /** Tab folder for categorizing shadow agreement properties */
    protected TabFolder tabFolder = null;

    /** The shadow agreement being displayed */
    protected ShadowAgreement shadowAgreement = null;

    private VLabel lastSuccessLabel	 = null;
    private VLabel lastUpdateLabel	 = null;
    private VLabel lastErrorLabel	 = null;
    private VLabel errorTimeLabel	 = null;

    private Combo initiatorCombo;
    private IntervalTxt windowText;
    private IntervalTxt intervalText;
    private Button otherButton;
    private Combo updateCombo;

    private Text versionText;
    private Text beginTimeText;

    private Button enableButton;

    private Button updateNowRadioButton = null;
    private Button specificTimeRadioButton = null;
    private Button totalUpdateCheckbox = null;

    private final static String noErrorsReported = " No errors have been reported.";

    // Tooltips
    private final static String enableShadowAgreementTT = "In some cases it can be useful to disable a shadow agreement temporarily in order to perform maintenance";
    private final static String agreementVersionTT = "The agreement version must be the same on both consumer and supplier";
    private final static String beginTimeTT = "For periodic agreements, the time when shadowing will begin";
    private final static String enableOtherTimesTT = "Whether updates are permitted outside the configured periodic window";

    /**
     * Widget comprising the general tab of the displayed shadow
     * consumer or shadow supplier agreements. Derived classes may add
     * their own widgets to it.
     */
    protected Composite attributesComposite;

    /**
     * This starts true because the version is only checked once its text changes. isStateValid is
     * recomputed on every validate call.
     */
    private boolean isVersionValid = true;
    private boolean isStateValid;

    /**
     * A null value means the matching interval widget holds no valid value.
     */
    private Integer windowSize;
    private Integer updateInterval;


    /**
	 * Initialize the shadow agreement property view. Properties are
	 * contained in three tabs.
	 * 
	 * @param editor the parent editor
     */
    public ShadowAgreementProperties(D3MEditor<?> editor)
    {
        // fillContents runs inside this constructor, so addWidgets in a subclass runs before that
        // subclass's own field initializers and constructor body. shadowAgreement is still null
        // here; setAgreement must be called before redisplay or any listener fires, because every
        // listener dereferences it.
        super(editor, Widgets.ScrollType.NONE, SWT.NONE);
        fillContents();
    }

    /**
     * This method is called by the constructor. It initializes
     * the widgets in the shadow agreement property view.
     */
    @Override
    void fillContents()
    {   
        // Create all the tabs...
        tabFolder = new TabFolder(top, SWT.NONE);
        // The tabs are created in this order: status, general, update mode. Tabs added by
        // addWidgets come after them.
        tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        createStatusTab();
        createGeneralTab();
        createUpdateModeTab();
        addWidgets();
    }

    /**
     * Builds the read-only status labels and the force-update row.
     */
    private void createStatusTab()
    {
        // add a tab item for status information
        Composite composite = Widgets.createTab(tabFolder, "Status", Widgets.ScrollType.BOTH);

        lastSuccessLabel = Widgets.createGroup(composite, "Last Shadow Update", "");
        lastUpdateLabel = Widgets.createGroup(composite, "Timestamp of Last Change", "");
        lastErrorLabel = Widgets.createGroup(composite, "Last Reported Error", "");
        errorTimeLabel = Widgets.createGroup(composite, "Time of Last Error", "");

        Composite forceUpdateChildComposite = new Composite(composite, SWT.NONE);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
        forceUpdateChildComposite.setLayoutData(gd);
        // There are five columns for the four widgets placed in this row: the push button, two
        // radio buttons and the checkbox.
        GridLayout layout = new GridLayout(5, false);
        forceUpdateChildComposite.setLayout(layout);

        Button forceUpdate = new Button(forceUpdateChildComposite, SWT.PUSH);
        forceUpdate.setText("Force update...");
        gd= new GridData(GridData.BEGINNING,GridData.END,false,true);
        
        forceUpdate.setLayoutData(gd);
        forceUpdate.addSelectionListener(new SelectionAdapter() {
            /**
             * Receiver for "Force update" button. Asks for an update
             * time if one is wanted, then forces the update in the
             * background.
             */
            public void widgetSelected(SelectionEvent e)
            {
                // The checkbox is read on the UI thread before the background task starts, so the
                // task never touches the widget.
                final boolean forceTotal = totalUpdateCheckbox.getSelection();
                String forcedUpdateTimeStr = null;
                if (specificTimeRadioButton.getSelection()) // User wants a specific start time.
                {
                    GetDateTimeDialog dlg = new GetDateTimeDialog(getShell(), "Choose update time");
                    // A CANCEL result abandons the force update, and no task is started.
                    if (Window.CANCEL == dlg.open())
                        return;
                    forcedUpdateTimeStr = dlg.getGeneralizedTime();
                }

                // A final copy is needed because the anonymous task can only capture effectively
                // final locals, and forcedUpdateTimeStr is reassigned above. It stays null when
                // "Now" is selected.
                final String forcedUpdateTime = forcedUpdateTimeStr;
                new D3MTask(null, "Forcing shadow update", "Force shadow update", false, true)
                {
                    @Override
                    public void d3mBGTask() throws DSAPIException
                    {
                        // This runs in the background and reads shadowAgreement when the task
                        // runs, not when the button was clicked.
                        shadowAgreement.forceUpdate(forcedUpdateTime, forceTotal);
                    }
                }.start();
            }
        });

        // This is within a group of radio buttons...
        updateNowRadioButton = new Button(forceUpdateChildComposite, SWT.RADIO);
        updateNowRadioButton.setText("Now");
        updateNowRadioButton.setLayoutData(new GridData(GridData.BEGINNING,GridData.END,false,true));
        // "Now" is preselected, so a forced update has no specific time unless the user chooses
        // one.
        updateNowRadioButton.setSelection(true);
        
        // As above, this is within a group of radio buttons...
        specificTimeRadioButton = new Button(forceUpdateChildComposite, SWT.RADIO);
        specificTimeRadioButton.setText("At specific time");
        specificTimeRadioButton.setLayoutData(new GridData(GridData.BEGINNING,GridData.END,false,true));
        
        // Full push, or, partial update?
        totalUpdateCheckbox = new Button(forceUpdateChildComposite, SWT.CHECK); 
        totalUpdateCheckbox.setText("Total update");
        totalUpdateCheckbox.setLayoutData(new GridData(GridData.BEGINNING,GridData.END,true,true));
    }

    /** 
     * Creates the tab that controls how often the shadow agreement will
     * be run. 
     */
    private void createUpdateModeTab() {
        // add a tab item for the update mode
        Composite composite = Widgets.createTab(tabFolder, "Update Mode", Widgets.ScrollType.BOTH);

        updateCombo = Widgets.createCombo(composite, "Update mode");
        // validate and redisplay depend on these indices: 0 is on-change and 1 is periodic.
        updateCombo.add("On change", 0);
        updateCombo.add("Periodic", 1);
        updateCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                validate();
            }
        });

        initiatorCombo = Widgets.createCombo(composite, "Updates are initiated by the");
        // Index 0 is supplier initiated and 1 is consumer initiated; validate and redisplay depend
        // on this order.
        initiatorCombo.add("Supplier", 0);
        initiatorCombo.add("Consumer", 1);
        initiatorCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                validate();
            }
        });

        intervalText = Widgets.createInterval(composite, "Update interval", null, null, "update interval");
        intervalText.setListener(new IntValUpdateListener() {
            public void updated(Integer value) {
                updateInterval = value;
                validate();
            }
        });

        windowText = Widgets.createInterval(composite, "Update window size", null, null, "update window size");
        windowText.setListener(new IntValUpdateListener() {
            public void updated(Integer value) {
                windowSize = value;
                validate();
            }
        });

        otherButton = Widgets.createCheckButton(composite, "Enable updates at other times", false);
        otherButton.setToolTipText(enableOtherTimesTT);
        otherButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            validate();
        }
        });
    }

    /**
     * Creates the general tab, which contains the agreement version,
     * the begin time and whether the agreement is enabled.
     */
    private void createGeneralTab() {
        // add a tab item for general attributes
        attributesComposite = Widgets.createTab(tabFolder, "General", Widgets.ScrollType.BOTH);
        
        versionText = Widgets.createPair(attributesComposite,
                true, "Agreement version", null);
        versionText.setToolTipText(agreementVersionTT);
        versionText.addVerifyListener(new DecimalVerifyListener(0));
        versionText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                try {
                    // An empty or non-numeric entry, or one beyond the int range, throws
                    // NumberFormatException. In that case the agreement keeps its last valid
                    // version, and only isVersionValid records the error.
                    shadowAgreement.setAgreementVersion(
                    		Integer.parseInt(versionText.getText()));
                    versionText.setToolTipText(agreementVersionTT);
                    SWTUtil.showErrorColors(versionText, false, false);
                    isVersionValid = true;
                } catch (NumberFormatException e) {
                    versionText.setToolTipText("Invalid number");
                    SWTUtil.showErrorColors(versionText, true, false);
                    isVersionValid = false;
                }
                validate();
            }
        });
        
        beginTimeText = Widgets.createPair(attributesComposite,
                false, "Begin time", null);
        // No listener is attached, so this field only shows the agreement's begin time and edits
        // are not written back.
        beginTimeText.setToolTipText(beginTimeTT);
        
        enableButton = Widgets.createCheckButton(attributesComposite, "Enable agreement", false);
        enableButton.setToolTipText(enableShadowAgreementTT);
        enableButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // just save the results 
            shadowAgreement.setEnabled(enableButton.getSelection());
            validate();
        }
        
        });
    }

    /**
     * Shows error indications on the periodic fields, enables them only in periodic mode, and
     * copies valid settings into the agreement.
     */
    private void validate()
    {
        // The valid flag and both error indications are reset first, so each call reflects only
        // the current widget state.
        isStateValid = true;
        // Reset the error indications on the time parameters
        windowText.setToolTipText("Time within which the updates need to be transferred");
        windowText.showErrorColors(false, false);
        
        intervalText.setToolTipText("Frequency at which updates are transferred");
        intervalText.showErrorColors(false, false);
        
        // Index 0 is "On change". Any other index, including -1 when nothing is selected, takes
        // the periodic branch.
        if (updateCombo.getSelectionIndex() == 0) // on-change
        {
        	// set on-change mode
            initiatorCombo.setEnabled(false);
            windowText.setEnabled(false);
            intervalText.setEnabled(false);
            otherButton.setEnabled(false);
            shadowAgreement.setOnChange(true);
            // Only the agreement's window and interval are cleared. The windowSize and
            // updateInterval fields keep their values, so switching back to periodic restores them
            // without re-entry.
            shadowAgreement.setWindowSize(null);
            shadowAgreement.setUpdateInterval(null);
        }
        else // periodic
        {
            initiatorCombo.setEnabled(true);
            windowText.setEnabled(true);
            intervalText.setEnabled(true);
            otherButton.setEnabled(true);
            // check that parameters are valid and set periodic mode
            if (windowSize == null) {
                isStateValid = false;
                windowText.setToolTipText("Invalid value");
                windowText.showErrorColors(true, false);
            }
            if (updateInterval == null) {
                isStateValid = false;
                intervalText.setToolTipText("Invalid value");
                intervalText.showErrorColors(true, false);
            }
            // The agreement is changed only when both periodic values are present. Otherwise it
            // keeps its previous settings, and isStateValid stays false so updateEditor reports
            // the view as invalid.
            if (isStateValid)
            {
                shadowAgreement.setOnChange(false);
                shadowAgreement.setWindowSize(windowSize);
                shadowAgreement.setUpdateInterval(updateInterval);
                // Index 0 is "Supplier". A selection index of -1 therefore records the agreement
                // as consumer initiated.
                shadowAgreement.setSupplierInitiated(initiatorCombo.getSelectionIndex() == 0);
                shadowAgreement.setOtherTimes(otherButton.getSelection());
            }
        }
        // General editor update
        updateEditor();
    }
    
    /**
     * Sets the changed and valid flags in the editor.
     */
    protected void updateEditor()
    {
    	// Changes from either the editor or the agreement count. Validity needs the editor, the
    	// version and the update-mode state all to be valid.
    	setChanges(d3mEditor.hasChanges() || shadowAgreement.hasChanges(),
                d3mEditor.isValid() && isVersionValid && isStateValid);
    }
    
    /**
     * Derived classes must implement this function to add the remaining
     * widgets. It is invoked AFTER the status, general and update mode
     * tabs are added.
     */
    abstract void addWidgets();
    
    /**
     * This call sets the shadow agreement to be displayed.
     * 
     * @param shadowAgreement the shadow agreement which is displayed
     */
    public void setAgreement(ShadowAgreement shadowAgreement)
    {
    	// This sets the agreement reference only. The widgets are updated later, by redisplay.
    	this.shadowAgreement = shadowAgreement;
    }
    
    /**
     * Update the values in the displayed widgets based on the 
     * attribute values in the shadow agreement.
     * 
     * @see D3MProperties#redisplay
     */
    @Override
    void redisplay()
    {
        // general
        updateCombo.select(shadowAgreement.getOnChange() ? 0 : 1);
        initiatorCombo.select(shadowAgreement.getSupplierInitiated() ? 0 : 1);
        // The cached fields are refreshed together with the widgets because validate reads these
        // fields, not the widgets.
        updateInterval = shadowAgreement.getUpdateInterval();
        intervalText.setValue(updateInterval);
        windowSize = shadowAgreement.getWindowSize();
        windowText.setValue(windowSize);
        otherButton.setSelection(D3MUtil.convertBooleanToPrimitive(shadowAgreement.getOtherTimes()));
        enableButton.setSelection(D3MUtil.convertBooleanToPrimitive(shadowAgreement.getEnabled()));

        // SWT raises a modify event on setText, so this runs the version listener above, which
        // writes the version back and calls validate.
        versionText.setText(D3MUtil.convertIntToStr(shadowAgreement.getAgreementVersion()));
        if (null != shadowAgreement.getBeginTime())
            beginTimeText.setText(shadowAgreement.getBeginTime());
        else
            beginTimeText.setText("");
        
        // status tab
        Date time = shadowAgreement.lastSuccessTime();
        // A null time means the agreement has never been updated successfully.
        if (time == null)
            lastSuccessLabel.setText(" This agreement has never been updated.");
        else
            lastSuccessLabel.setText(" Last successfully updated at "
                + D3MUtil.formatDateForMe(time) + ".");

        time = shadowAgreement.lastUpdateTime();
        if (time == null)
            lastUpdateLabel.setText(" No change timestamp found.");
        else
            lastUpdateLabel.setText(" Last change timestamp is "
                + D3MUtil.formatDateForMe(time) + ".");

        Integer errorNum = shadowAgreement.lastError();
        // A null error number is treated as 0, and 0 means no error is reported.
        int errorCode = errorNum == null ? 0 : errorNum;
        if (errorCode == 0)
            lastErrorLabel.setText(noErrorsReported);
        else
            lastErrorLabel.setText(" Error was '"
                    + shadowAgreement.lastErrorString()
                    + "'.");
        // The error time is checked on its own, so the two error labels can disagree when only one
        // of the values is null.
        time = shadowAgreement.lastErrorTime();
        if (time == null)
            errorTimeLabel.setText(noErrorsReported);
        else
            errorTimeLabel.setText(" Last error occurred at "
                    + D3MUtil.formatDateForMe(time) + ".");
    }

    /**
     * Overriden to always return false.
     * 
     * @return false, since there can never be an empty view 
     */
    @Override
    boolean displayEmpty() {
        // A shadow agreement view always has an agreement to show, so it is never displayed as
        // empty.
        return false;
    }
}
