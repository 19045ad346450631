/*
 * Shows a panel that lines up Directory Server bind profiles against the services on this machine
 * (Windows services and their registry keys, or Unix instances) and offers a one-click repair for
 * mismatches. The constructor builds the widgets and calls arrange(), which fills the list with
 * ServiceData rows from three sources in turn: each profile with whatever service and registry
 * entry it names, then services no profile claimed, then registry keys nothing else claimed. Each
 * row works out its own diagnosis and action texts when it is built. Selecting a row drives
 * makeUIConsistent() to update the Fix button and the three action labels. Pressing Fix runs the
 * row's repair in a BackgroundTask and then calls arrange() again, so the list always reflects
 * fresh system state.
 */
package com.briritix.d3m.widgets;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MUtil;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.service2.D3ServiceManagement;
import com.briritix.service2.Service;
import com.briritix.service2.ServiceControlManager;
import com.briritix.service2.ServiceException;
import com.briritix.service2.ServiceUtils;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/*
 * ServiceManagerComposite is a class representing the service manager panel.
 */
public class ServiceManagerComposite extends Composite {
    private static final Logger logger = Logger.getLogger();

    /**
     * Drawn only in column 0, and only for rows whose showError flag is set.
     */
    private static final Image errorImage = Icon.get("common/error_triangle_16.png");

    /**
     * Spliced into the message strings below once, when the class loads.
     */
    private static final String OS = Briritix.getFriendlyOSName();
    private static final String deleteWindowsStr =
        "Fixing this will delete the service information from " + OS + ".";
    private static final String updateWindowsStr =
        "Fixing this will update the " + OS + " service information with " +
        "that from the bind profile.";
    private static final String deleteBPStr =
        "If you would like to delete the bind profile instead, please use the profile manager.";
    private static final String inconsistentBPStr =
        "The bind profile has inconsistent information. Please delete it using the profile manager.";
    /**
     * Briritix.isWindows is read once, when the class loads, to pick the wording.
     */
    private static final String deleteDirStr =
        "The DSA directory mentioned in the " + (Briritix.isWindows ? "registry" : "service") + " will not be deleted. If you wish to delete it, " +
        "please do so manually.";
    private static final String notConsideredStr = "This use case has not been considered. Please report this.";
    private static final String invalidCaseStr = "This use case should not happen. Please report this.";
    private static final String validCaseStr = "No fix required.";
    private static final String noServiceStr = "No services present.";

    /**
     * Returns true only when the path exists and is a directory, so a plain file at that path
     * counts as missing. Every caller checks for null first, because new File(null) throws.
     */
    private static boolean doesDirExist(String name) {
        File f = new File(name);
        if (!f.exists()) {
            return false;
        }
        if (!f.isDirectory()) {
            return false;
        }
        return true;
    }

    /** The list of bind profiles. */
    private BindProfileList bpl;

    /** Listbrowser for displaying the bind profiles and services */
    private ListBrowser<ServiceData> listBrowser;

    /** Fix button */
    private Button fixButton;

    /**
     * Labels
     */
    private VLabel action1Label;
    /**
     * action2Label and action3Label are children of the panel itself rather than of the button
     * row, so they span the full width below it.
     */
    private VLabel action2Label;
    private VLabel action3Label;

    /**
     * Private class for the items which are displayed.
     * These are:
     *  - bind profiles
     *  - services
     *  - registry keys
     */
    private class ServiceData implements ListBrowser.MultiColumnObject {
        /**
         * The live service's name and display name, which stay null when the service is missing
         * or, on Windows, disabled. On Unix registryServiceName stays null and registryDsaDir is
         * taken from the service instead of the registry.
         */
        private String serviceName;
        private String displayName;
        private BindProfile bp;
        private String registryServiceName;
        private String registryDsaDir;

        /**
         * Outputs of setFixInfo, read by getColumnImage for the error icon and by makeUIConsistent
         * for the button and the labels.
         */
        private boolean showError;
        private boolean canBeFixed;
        private String action1Str;
        private String action2Str;
        private String action3Str;

        /**
         * Running setFixInfo(false) here fills in the diagnosis without calling any delete or fix
         * operation. The constructor declares no checked exceptions, so whatever logger.unexpected
         * returns for the two checked exceptions is thrown as an unchecked one.
         */
        private ServiceData(String serviceName, String displayName, BindProfile bp, String registryServiceName,  String registryDsaDir) {
            this.serviceName = serviceName;
            this.displayName = displayName;
            this.bp = bp;
            this.registryServiceName = registryServiceName;
            this.registryDsaDir = registryDsaDir;

            try {
                setFixInfo(false);
            } catch (ServiceException e) {
                throw logger.unexpected(e);
            } catch (D3MException e) {
                throw logger.unexpected(e);
            }
        }

        /**
         * Rows never show a check state.
         */
        @Override
        public boolean getChecked() {
            return false;
        }

        @Override
        public Image getColumnImage(int i) {
            if (i == 0) {
                if (showError) {
                    return errorImage;
                }
            }
            return null;
        }

        @Override
        public String getColumnText(int i) {
            // Columns 0 to 3 match the four headings built in the panel constructor. Any other
            // index yields null.
            String ret = null;
            switch(i) {
                case 0:
                {
                    ret = bp != null ? bp.getDisplayName() : "<Unknown>";
                    break;
                }
                case 1:
                {
                    ret = displayName != null ? displayName : "<Unknown>";
                    break;
                }
                case 2:
                {
                    ret = "<Unknown>";
                    if (bp != null && bp.getDsadir() != null) {
                        String dsadir = bp.getDsadir();
                        // For example, a profile directory /opt/dsa that is missing on disk is
                        // shown as "/opt/dsa (does not exist)".
                        ret = dsadir + (doesDirExist(dsadir) ? " (exists)" : " (does not exist)");
                    }
                    break;
                }
                case 3:
                {
                    ret = "<Unknown>";
                    if (registryDsaDir != null) {
                        ret = registryDsaDir + (doesDirExist(registryDsaDir) ? " (exists)" : " (does not exist)");
                    }
                    break;
                }
            }
            return ret;
        }

        /**
         * Every branch overwrites the defaults set just below. With fix false it only records the
         * diagnosis. With fix true it takes the same decision and then calls the matching
         * D3ServiceManagement operation, so the repair always agrees with the text the user saw.
         */
        public void setFixInfo(boolean fix) throws ServiceException, D3MException {
            // canBeFixed stays true in the no-profile branch that offers deletion. Only the
            // invalid, inconsistent and already-valid branches turn it off.
            canBeFixed = true;
            showError = true;
            action1Str = notConsideredStr;
            action2Str = "";
            action3Str = "";

            /* No bind profile: only a service and/or a registry entry */
            if (bp == null) {
                if (serviceName == null && registryServiceName == null) {
                    /* you can't make something from nothing */
                    action1Str = invalidCaseStr;
                    canBeFixed = false;
                } else {
                    /* delete the service, using the service name or the registry service name */
                    action1Str = deleteWindowsStr;
                    // The note about leaving the directory behind is shown only when the recorded
                    // directory really exists on disk.
                    if (registryDsaDir != null && doesDirExist(registryDsaDir)) {
                        action2Str = deleteDirStr;
                    }
                    if (fix) {
                        // The live service name is preferred, and the registry key name is used
                        // when no live service was recorded.
                        D3ServiceManagement.deleteService(serviceName != null ? serviceName : registryServiceName);
                    }
                }
            } else {

                /* bind profile present */
                /* is bp valid?
                 *  - dsadir and service name should be provided
                 *  - dsadir should exist
                 */
                if (bp.getServiceName() == null || bp.getDsadir() == null ||
                        !doesDirExist(bp.getDsadir())) {
                    /* bp invalid */
                    action1Str = inconsistentBPStr;
                    // A profile that lacks a service name or a dsadir, or whose dsadir is not an
                    // existing directory, cannot be repaired from here.
                    canBeFixed = false;
                } else {
                    // True when either name is missing. On Windows this also covers a disabled
                    // service, because arrange leaves both names null for it.
                    boolean noWindowsService = serviceName == null || displayName == null;
                    /* if there's a complete and matching service, great - no need to do anything */
                    if (noWindowsService || registryDsaDir == null || !bp.getDsadir().equals(registryDsaDir)) {
                        // Example: profile dsadir /a with registry dsadir /b is a mismatch and
                        // gets the update action. With /a on both sides and a named service
                        // present, the else branch marks the row valid instead.
                        canBeFixed = true;

                        /* nothing matching - update the service from the bind profile */
                        action1Str = updateWindowsStr;

                        /* is there a different existing registry dsadir? if so mention it */
                        if (registryDsaDir != null && doesDirExist(registryDsaDir) &&
                                !registryDsaDir.equals(bp.getDsadir())) {
                            // When an older, different directory still exists, its deletion note
                            // takes label 2 and the profile-manager hint moves to label 3.
                            // Otherwise the hint goes in label 2.
                            action2Str = deleteDirStr;

                            action3Str = deleteBPStr;
                        } else {
                            action2Str = deleteBPStr;
                        }
                        if (fix) {
                            // The service is rewritten entirely from the profile's values: service
                            // name, display name, dsadir and the known DSA address as a string.
                            D3ServiceManagement.fixService(bp.getServiceName(), bp.getDisplayName(), bp.getDsadir(), bp.getKnownDsaPA().toString());
                        }
                    } else {
                        /* yay we checked everything out! */
                        showError = false;
                        // A matched row shows no error icon and leaves the Fix button disabled.
                        action1Str = validCaseStr;
                        canBeFixed = false;
                    }
                }
            }
        }

    }

    /**
     * Widgets are built top to bottom in grid order: intro text, list, a row with the button and
     * the first action label, then two more labels. Only after that is the list filled.
     */
    public ServiceManagerComposite(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout());

        // If the profile list cannot be obtained, an error is raised and construction stops before
        // any child widget exists.
        bpl = BriritixBindProfiles.getBindProfileList();
        if (bpl == null) {
            D3MUtil.raiseError(getShell(), "Bind profile list is not accessible");
            return;
        }

        /* Introduction text */
        VLabel label = new VLabel(this, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        label.setText("This window displays information about Directory Server services on this " +
                OS + " machine and in the bind " +
                "profile list.\n\n" +
                "Please look carefully at the " +
                "given information and determine what action to take.");

        /* Main list */
        Composite c = new Composite(this, SWT.NONE);
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 123;
        c.setLayoutData(gd);
        c.setLayout(new FillLayout());
        // Four columns, matching indices 0 to 3 in ServiceData.getColumnText.
        String[] headings = {
            "Bind profile",
            "Service display name",
            "DSA directory in bind profile",
            "DSA directory in " + (Briritix.isWindows ? "registry" : "service")
        };
        listBrowser = new ListBrowser<ServiceData>(c, SWT.NONE, null, headings, null);
        // Any change of selection refreshes the button and the labels from the newly selected row.
        listBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                makeUIConsistent(listBrowser.getSelected());
            }
        });

        /* Button/description */
        Composite buttoncomp = new Composite(this, SWT.NONE);
        buttoncomp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: the Fix button on the left and the first action label beside it.
        buttoncomp.setLayout(new GridLayout(2, false));

        /* Fix button */
        fixButton = new Button(buttoncomp, SWT.CENTER);
        fixButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
        fixButton.setText("Fix It");
        fixButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The button is only enabled while the selected row has canBeFixed set, so the
                // selection passed here is a fixable row.
                doFix(listBrowser.getSelected());
            }
        });
        // Kept disabled until makeUIConsistent decides otherwise.
        fixButton.setEnabled(false);

        /* Action label for buttons */
        action1Label = new VLabel(buttoncomp, SWT.WRAP);
        action1Label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true));
        action1Label.setText("");

        /* Other labels */
        action2Label = new VLabel(this, SWT.WRAP);
        action2Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        action2Label.setText("");
        action3Label = new VLabel(this, SWT.WRAP);
        action3Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        action3Label.setText("");

        /* Populate with information */
        try {
            // If service information cannot be read, a warning row replaces the action widgets,
            // which are hidden. Any rows added before the failure stay in the list.
            arrange();
        } catch (ServiceException e) {
            Composite infoComp = new Composite(this, SWT.NONE);
            infoComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            SWTUtil.setGridLayout(infoComp, 2);

            /* explanatory text */
            String msg = "Service information may be incomplete because " + ServiceUtils.getServiceManagerName() +
                " information could not be read.\n" + e.getLocalizedMessage();
            Widgets.createImage(infoComp, false);
            Widgets.createRightLabel(infoComp, msg);
            fixButton.setVisible(false);
            action1Label.setVisible(false);
            action2Label.setVisible(false);
            action3Label.setVisible(false);
            logger.warning(msg, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void arrange() throws ServiceException {
        // Names are removed from these two lists as they get shown, so each later loop only sees
        // names that an earlier loop did not claim.
        List<String> serviceNamesBackup = D3ServiceManagement.getServiceNames();
        List<String> registryServiceNamesBackup = D3ServiceManagement.getRegistryServiceNames();

        // Cleared only after both name lists were fetched, so a failure while fetching them leaves
        // the previous rows in place.
        listBrowser.clearAll();

        /* get the data from all the necessary places */

        /* first add all information from the bind profiles */
        for (Iterator<BindProfile> i = bpl.iterator(); i.hasNext(); ) {
            // Profiles that name neither a service nor a dsadir are skipped entirely.
            BindProfile bp = i.next();
            String serviceName = bp.getServiceName();

            /* if the bind profile names a service */
            if (serviceName != null) {

                /* the data we need for the bpi data */
                String actualServiceName = null;
                // These values stay null unless the lookups below find something, and null values
                // drive setFixInfo toward the update case.
                String actualDisplayName = null;
                String actualRegKey = null;
                String actualRegDir = null;

                /* if there's a service that we can use, get the data for it */
                if (Briritix.isWindows) {
                    // A service the profile names is removed from the pending list even when it is
                    // disabled, so it is not listed again on its own. Its names stay null, which
                    // setFixInfo then treats as no service.
                    Service service = D3ServiceManagement.getService(serviceName);
                    if (service != null) {
                        serviceNamesBackup.remove(serviceName);

                        /* is it disabled? if so we don't need to know anything about it, it doesn't affect us */
                        if (service.getStartType() != ServiceControlManager.ServiceStartType.SERVICE_DISABLED) {
                            /* information that's written to the info displayer afterwards */
                            actualServiceName = service.getServiceName();
                            actualDisplayName = D3ServiceManagement.getDisplayName(serviceName);
                        }
                    }

                    /* try the same for the registry key */
                    if (registryServiceNamesBackup.contains(serviceName)) {

                        /* information that's written to the info displayer afterwards */
                        actualRegKey = serviceName;
                        // The registry key is looked up independently of the service, since a key
                        // can exist without an enabled service.
                        actualRegDir = D3ServiceManagement.getDsaDir(serviceName);

                        registryServiceNamesBackup.remove(serviceName);
                    }
                } else {
                    // Unix
                    if (D3ServiceManagement.getInstance(serviceName) != null) {
                        // On Unix an instance supplies both the names and the directory, and no
                        // registry key is recorded.
                        serviceNamesBackup.remove(serviceName);
                        actualServiceName = serviceName;
                        actualDisplayName = D3ServiceManagement.getDisplayName(serviceName);
                        actualRegDir = D3ServiceManagement.getDsaDir(serviceName);
                    }
                }

                /* get the data */
                ServiceData d = new ServiceData(actualServiceName, actualDisplayName, bp, actualRegKey, actualRegDir);
                // One row per profile, whatever was or was not found for it.
                listBrowser.addItem(d);

            /* else if this is a bind profile with only a dsadir */
            } else if (bp.getDsadir() != null) {
                // A profile with a dsadir but no service name; setFixInfo will report it as
                // inconsistent because the service name is null.
                ServiceData d = new ServiceData(null, null, bp, null, null);
                listBrowser.addItem(d);
            }
        }

        /* now check the remaining services */
        for (Iterator<String> i = serviceNamesBackup.iterator(); i.hasNext(); ) {
            // Services no profile claimed; their rows have no profile, so setFixInfo offers to
            // delete them.
            String serviceName = i.next();

            /* the data we need for the service data */
            String actualServiceName;
            String actualDisplayName;
            String actualRegKey = null;
            String actualRegDir = null;

            if (Briritix.isWindows) {
                /* get the service data itself */
                Service service = D3ServiceManagement.getService(serviceName);
                /* if the service exists */
                if (service != null) {
                    /* is it disabled? if so we don't need to know anything about it, it doesn't affect us */
                    if (service.getStartType() != ServiceControlManager.ServiceStartType.SERVICE_DISABLED) {
                        /* information that's written to the info displayer afterwards */
                        actualServiceName = service.getServiceName();
                        actualDisplayName = D3ServiceManagement.getDisplayName(serviceName);
                    } else {
                        // Disabled or missing services are skipped before their registry key is
                        // consumed, so that key still turns up in the last loop as a row with only
                        // a key.
                        continue;
                    }
                } else {
                    continue;
                }

                /* now check the registry key */
                if (registryServiceNamesBackup.contains(serviceName)) {
                    /* information that's written to the info displayer afterwards */
                    actualRegKey = serviceName;
                    // Removing the key here stops the last loop from listing it a second time.
                    actualRegDir = D3ServiceManagement.getDsaDir(serviceName);

                    /* clean up as we go along */
                    registryServiceNamesBackup.remove(serviceName);
                }
            } else {
                // On Unix, only names with a live instance produce a row.
                if (D3ServiceManagement.getInstance(serviceName) != null) {
                    actualServiceName = serviceName;
                    actualDisplayName = D3ServiceManagement.getDisplayName(serviceName);
                    actualRegDir = D3ServiceManagement.getDsaDir(serviceName);
                } else {
                    continue;
                }
            }

            /* get the data */
            ServiceData d = new ServiceData(actualServiceName, actualDisplayName, null, actualRegKey, actualRegDir);
            // Rows here never carry a bind profile.
            listBrowser.addItem(d);
        }

        /* lastly, add the remaining registry keys */
        for (Iterator<String> i = registryServiceNamesBackup.iterator(); i.hasNext(); ) {
            // Registry keys left unclaimed by both earlier loops, including keys of disabled or
            // missing services.
            String serviceName = i.next();


            /* get the data */
            String actualRegDir = D3ServiceManagement.getDsaDir(serviceName);
            // Only the key name and its directory are known, so setFixInfo offers deletion by the
            // registry name.
            ServiceData d = new ServiceData(null, null, null, serviceName, actualRegDir);
            listBrowser.addItem(d);
        }

        /* select first element */
        selectFirst();
    }

    /** Select the first alternative of the contents */
    private void selectFirst() {
        /* select item if there is one */
        ServiceData d = null;
        // With an empty list nothing is selected, and makeUIConsistent receives null.
        if (listBrowser.getItemCount() != 0) {
            d = listBrowser.getItem(0);
            listBrowser.setSelected(d);
        }

        /* set the UI to match */
        makeUIConsistent(d);
    }

    /** Make the UI components consistent with the selected value */
    private void makeUIConsistent(ServiceData d) {
        // The defaults leave the button disabled and all labels blank.
        boolean canFix = false;
        String newText1 = "";
        String newText2 = "";
        String newText3 = "";

        /* if there's some selection */
        if (d != null) {
            if (d.canBeFixed) {
                canFix = true;
            }
            newText1 = d.action1Str;
            newText2 = d.action2Str;
            newText3 = d.action3Str;
        } else if (listBrowser.getItemCount() == 0) {
            // The "no services" text appears only when the list is empty. A null selection in a
            // non-empty list leaves every label blank.
            newText1 = noServiceStr;
        }

        /* update the UI */
        fixButton.setEnabled(canFix);
        action1Label.setText(newText1);
        action2Label.setText(newText2);
        action3Label.setText(newText3);
    }

    /** Fix the item which is currently selected */
    private void doFix(final ServiceData d) {
        // The repair runs as a BackgroundTask. The list is rebuilt afterwards whether the repair
        // succeeds or fails with one of the two handled exception types.
        BackgroundTask.syncStart(new BackgroundTask("Fixing service ...") {
            @Override
            public void background() throws ServiceException, D3MException {
                // Recomputes with the values captured when the row was built, not freshly queried
                // ones, and then applies the chosen action.
                d.setFixInfo(true);
            }

            @Override
            public void foreground() {
                try {
                    // Rebuilding also selects the first row again, so the selection moves to row 0
                    // after a fix.
                    arrange();
                } catch (ServiceException e) {
                    D3MUtil.raiseError(ServiceManagerComposite.this.getShell(), e.getLocalizedMessage());
                }
            }

            @Override
            public boolean exception(Exception e) {
                /* fix failed: show message and re-arrange */
                if ((e instanceof ServiceException) || (e instanceof D3MException)) {
                    // Shows the failure and then rebuilds the list, because the repair may have
                    // partly changed the system.
                    D3MUtil.raiseError(ServiceManagerComposite.this.getShell(), e.getLocalizedMessage());
                    try {
                        arrange();
                    } catch (ServiceException e2) {
                        D3MUtil.raiseError(ServiceManagerComposite.this.getShell(), e2.getLocalizedMessage());
                    }

                    // true is returned for the two handled exception types. Any other exception is
                    // not handled here and false is returned.
                    return true;
                }

                return false;
            }
        });
    }
}
