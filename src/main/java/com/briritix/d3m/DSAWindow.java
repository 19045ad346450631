/*
 * An SWT window that lists the directory servers known through the bind profile list, in three
 * tabs: servers, shadowing agreements and failover groups. From this window the user can connect
 * to, start, stop, create and shadow servers, and edit bind profiles. loadBindProfiles fills bpl,
 * and displayBindProfiles turns each profile into a BindProfileItem row, then either starts one
 * scan or schedules the periodic timer. scanManaged polls each profile's address through PollDSAs,
 * and the poll callbacks record a DSAStatus per profile in monitorItemMap through setStatus; that
 * map drives the row icons, the tooltips and the servers tab icon. updateButtons recomputes the
 * toolbar from getBindProfileForSelectedItem, whose answer depends on selectedTab. Poll and scan
 * callbacks reach the widgets only through Display.asyncExec.
 */
package com.briritix.d3m;

import com.briritix.d3m.images.D3MImages;
import com.briritix.d3m.shadowing.AccumulatedShadowInfo;
import com.briritix.d3m.widgets.AgreementListComposite;
import com.briritix.d3m.widgets.DX_ServiceManager;
import com.briritix.d3m.widgets.FailoverListComposite;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapigui.BindProfileUtils;
import com.briritix.dsapigui.PollDSAs;
import com.briritix.dsapigui.wizard.BindProfileWizard;
import com.briritix.dsapigui.wizard.DSASetupWizard;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.logging.MVCMsg;
import com.briritix.service2.D3ServiceManagement;
import com.briritix.service2.ServiceException;
import com.briritix.service2.ServiceUtils;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.MultiApplication;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.DX_Label;
import com.briritix.swt.dialog.DX_Radio;
import com.briritix.swt.dialog.ExtensibleDialog;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.dialog.NumSecondsDialog;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Licensing;
import com.briritix.util.time.BriritixTimerTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The tab, list and toolbar fields stay null until addWindowContents and addToolBarOptions assign
 * them, so any method that reads them (updateButtons, stopScanning, displayBindProfiles) must run
 * after both.
 */
public class DSAWindow extends D3MWindow {

    /**
     * Preference key under which schedule stores the automatic scan interval in seconds, and from
     * which addToolBarOptions reads it back; a stored value of "0" means automatic scans are off.
     */
    private static final String AUTOMATIC_SCAN_INTERVAL = "automaticScanInterval";

    /**
     * Text built by updateScanLabel. updateStatus shows it only when statusOverride is null.
     */
    private String statusMessage = null;

    /**
     * Appended to every result dialog from changeFailoverMaster and removeFailoverMember.
     */
    private static final String failoverDisclaimer = "\n\nNote that it may take some time for the failover configuration changes to take effect. The failover view will not reflect the change until the next manual or automatic scan detects it.";

    /**
     * One row of the servers list. A row either wraps a profile or is a heading that has a
     * description and a null profile. The two headings are created lazily as single shared
     * instances, so the comparator and the colour provider can recognise them by reference with
     * ==.
     */
    private static class BindProfileItem {
        
        static final String knownDesc = "Known Directory Servers";
        static final String managedDesc = "Managed Directory Servers";
        
        BindProfile profile;  // null for description (heading) items
        String descriptionItem = null;
        /**
         * These singletons outlive every clearAll of the list browser, so displayBindProfiles
         * re-adds the same objects each time.
         */
        static BindProfileItem knownDescBpItem;
        static BindProfileItem managedDescBpItem;
        
        /**
         * A profile row. The comparator, font, colour, text and image providers all branch on
         * whether profile is null.
         */
        public BindProfileItem(BindProfile profile) {
            this.profile = profile;
        }
        
        private BindProfileItem(String desc) {
            this.descriptionItem = desc;
        }
        
        /**
         * Creates the heading only on the first call and returns the same object afterwards. This
         * is what lets the providers compare rows with == against knownDescBpItem.
         */
        public static BindProfileItem getKnownDescItem() {
            if (knownDescBpItem == null) {
                knownDescBpItem = new BindProfileItem(knownDesc);
            }
            return knownDescBpItem;
        }
        
        /**
         * Same lazy singleton pattern as getKnownDescItem, for the managed heading that sorts at
         * the top of the list.
         */
        public static BindProfileItem getManagedDescItem() {
            if (managedDescBpItem == null) {
                managedDescBpItem = new BindProfileItem(managedDesc);
            }
            return managedDescBpItem;
        }
        
    }
    
    // The managed/ known tab
    private TabItem dsaTab = null;
    /**
     * Holds one row per managed profile. It also holds one row per known profile that has an
     * access point, but only while actionToDisplayKnown is true. Up to two heading rows are added
     * at the end of each displayBindProfiles.
     */
    private ListBrowser<BindProfileItem> managedListBrowser = null;
    
    // The failover tab
    private TabItem failoverTab = null;
    /**
     * Also used by stopScanning, which calls stopScan on it. Any scan stop therefore requires
     * createFailoverTab to have run.
     */
    private FailoverListComposite failoverListComposite = null;
    
    // The agreement tab
    private TabItem agreementsTab = null;
    private AgreementListComposite agreementListComposite = null;
    
    // The last clicked tab
    private TabItem selectedTab = null;
    
    /**
     * Maps each DSA to the status value showing if it is OK or has encountered
     * an error.
     */
    private final HashMap<BindProfile, DSAStatus> monitorItemMap = new HashMap<BindProfile, DSAStatus>();

    /**
     * Besides its own click, the enabled state of this item gates the double-click handler and the
     * "Shadow Directory Server" menu item. Those handlers call updateButtons first so that the
     * flag is current.
     */
    private ToolItem connectItem = null;
    private ToolItem startItem = null;
    private ToolItem stopItem = null;
    private ToolItem scanItem = null;
    /**
     * A toolbar item supplied by the failover or agreements composite for the current tab.
     * updateButtons disposes it and creates it again, so at most one exists at a time.
     */
    private ToolItem tabSpecificItem = null;

    private TabFolder folder = null;
    /**
     * Assigned by loadBindProfiles. The scans, the failover callbacks and the wizards dereference
     * it, so none of them can run before profiles are loaded.
     */
    private BindProfileList bpl = null;

    /**
     * True from the moment scanManaged starts polling until every polled address has reported.
     * stopScanning clears it. updateScanLabel chooses its message from this flag.
     */
    private boolean scanInProgress = false;
    
    /**
     * The handle returned by PollDSAs.check. stopScanning passes it to PollDSAs.stopChecks to
     * cancel outstanding polls and then drops it.
     */
    private PollDSAs.PollDSACallback scanCallback = null;
    
    private MenuItem scanMenuItem;

    /**
     * Menu item toggling the display of known Directory Servers.
     */
    private MenuItem displayKnownMenuItem;
    
    /**
     * true iff known Directory Servers are displayed
     */
    private boolean actionToDisplayKnown = true;  
    
    /**
     * The timer task which is used to periodically scan the servers.
     */
    private final BriritixTimerTask timerTask =
        new BriritixTimerTask(new BriritixTimerTask.ITimerTask() {
            @Override
            public void performPeriodicJob() {
                // Each timer tick runs a full startScanning. That stops any poll still running
                // from the previous tick before a new one starts.
                startScanning();
            }
        });

    /**
     * Automatic scan period in seconds, where 0 means never. The radio items, the preference value
     * and schedule all keep this field in step.
     */
    protected int userSelectedNumSeconds;
    /**
     * Set by updateScanLabel whenever it runs while no scan is in progress. It is shown in the
     * status bar as "Last scan".
     */
    private Date lastScanTime;

    private VLabel scanInfoLbl;

    /**
     * Recomputed by every displayBindProfiles. It counts only known profiles that have an access
     * point, and it gates the display/hide menu item and the known heading row.
     */
    private boolean isThereAKnownDSA;
    
    /**
     * Recomputed by displayBindProfiles. When true, the managed heading row is added to the list.
     */
    private boolean isThereAManagedDsa;

    /**
     * Per-server scan state. The tooltip text is placed before " for " in the row tooltip, and the
     * icon is shown in column 0 of the row. setStatus picks one constant across all profiles with
     * getLargerEnum and shows its icon on the servers tab.
     */
    private enum DSAStatus {
        ScannedOK("Scan successful", D3MImages.dsaOnlineIcon),
        Scanning("Scanning the server", D3MImages.dsaProbingIcon),
        Unknown("No status has been retrieved", D3MImages.dsaUnknownIcon),
        UnavailableError("Could not reach the server", D3MImages.dsaOfflineIcon);

        private final String tipText;
        private final Image icon;
        
        DSAStatus(String tip, Image icon) {
            tipText = tip;
            this.icon = icon;
        }
    };

    /**
     * User-scope preferences node for this class's package. Within this file it holds only the
     * scan interval.
     */
    private static final Preferences prefs =
        Preferences.userNodeForPackage(DSAWindow.class);
    
    public DSAWindow(MultiApplication multiAppl) {
        // The window title and the flag are passed to D3MWindow. createContents is given a 640 by
        // 400 size and null.
        super(multiAppl, "M-Vault Console", true);
        createContents(640, 400, null);
    }

    /**
     * Precedence is statusOverride first, then the scan message, then the empty string, so
     * statusText is never given null.
     */
    public void updateStatus() {
        String sm = statusOverride;

        if (sm == null) {
            sm = statusMessage;
        }

        if (sm == null) {
            sm = "";
        }

        statusText.setText(sm);
    }

    /**
     * msg must not be null, because new String(null) throws. Callers reach this through
     * updateScanLabel's asyncExec runnable, so the widget update runs on the UI thread.
     */
    private void setStatusMessage(String msg) {
        statusMessage = new String(msg);
        updateStatus();
    }

    /**
     * Adds the tab folder to the window.
     */
    @Override
    void addWindowContents() {
        // createTabFolder must come first, because it is what creates managedListBrowser.
        createTabFolder();
        managedListBrowser.setFocus();
    }

    protected void addFileMenuOptions() {
        // The services dialog entry is added only where the platform supports service management.
        if (ServiceUtils.serviceManagementSupported()) {
            MenuItem manageSrvcItem = new MenuItem(fileMenu, SWT.NONE);
            final String titleStr = Briritix.getFriendlyOSName() + " Services";
            manageSrvcItem.setAccelerator(SWT.CTRL | SWT.SHIFT | 's');            
            manageSrvcItem.setText(Briritix.getFriendlyOSName()
                    + " &Services" + "...");

            manageSrvcItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The dialog's initial width is 125 average characters, and its height is
                    // whatever the shell needs at that width.
                    ExtensibleDialog dialog = new ExtensibleDialog(null, titleStr) {
                        @Override
                        protected Point getInitialSize() {
                            int prefWidth =
                                    convertWidthInCharsToPixels(125);
                            return getShell().computeSize(prefWidth, SWT.DEFAULT);
                        }
                    };
                    dialog.setResizable(false);
                    // The service manager builds its controls inside the dialog. After the dialog
                    // closes, updateButtons re-reads the server run state, because a service may
                    // have been started or stopped meanwhile.
                    new DX_ServiceManager(dialog);
                    dialog.open();
                    updateButtons();
                }
            });
        }
        
        //--------- Specific to M-Vault -----------------
        displayKnownMenuItem = new MenuItem(fileMenu, SWT.PUSH);
        displayKnownMenuItem.setAccelerator(SWT.CTRL | SWT.SHIFT | 'k');
        if (actionToDisplayKnown) {
            displayKnownMenuItem.setText("Hide &Known Directory Servers");
        } else {
            displayKnownMenuItem.setText("Display &Known Directory Servers");
        }
        displayKnownMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The flag is toggled before redisplaying, so that displayBindProfiles filters on
                // the new value. false keeps the existing scan statuses and starts no new scan,
                // and the current selection is carried over.
                actionToDisplayKnown = !actionToDisplayKnown;

                displayBindProfiles(false, getBindProfileForSelectedItem());

                if (actionToDisplayKnown) {
                    displayKnownMenuItem.setText("Hide &Known Directory Servers");
                } else {
                    displayKnownMenuItem.setText("Display &Known Directory Servers");
                }
            }
        });
        
        // Starts disabled. displayBindProfiles and the tab listener enable it only on the servers
        // tab when a known profile with an access point exists.
        displayKnownMenuItem.setEnabled(false);
        //------------------------------------------
        final MenuItem closeAllItem = new MenuItem(fileMenu, SWT.NONE);
        closeAllItem.setText("&Close children");
        closeAllItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Closes every open per-server context and its window.
                DSAContextManager.removeAllContexts();
            }
        });
        
        //--------- Specific to M-Vault -----------------
        MenuItem reloadBpsMenuItem = new MenuItem(fileMenu, SWT.NONE);
        reloadBpsMenuItem.setText("&Reload Bind Profiles");
        reloadBpsMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Reloading asks for confirmation when child windows are open, because they will
                // be closed.
                reloadBindProfileList();
            }
        });
        // -----------------------------------------------
        MenuItem changeProfPwd = new MenuItem(fileMenu, SWT.NONE);
        changeProfPwd.setText("Change Profile passphrase");
        changeProfPwd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                BindProfileUtils.changeBindProfilePassphrase(shell);         
            }
        });
        // Each time the File menu opens, "Close children" is enabled only if some child window is
        // open.
        fileMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                closeAllItem
                        .setEnabled(D3MNonTaskUtil.anyWindowsOpen());
            }
        });
    }
    
    @Override
    public boolean close(boolean confirmClose) {
        // The timer is stopped first so that no tick can start a new scan after stopScanning has
        // cancelled the current one. Contexts are closed before the base window closes.
        timerTask.stop();
        stopScanning();
        DSAContextManager.removeAllContexts();
        return super.close(confirmClose);
    }
    
    @Override
    void addToolBarOptions() {

        connectItem = new ToolItem(toolbar, SWT.PUSH);
        connectItem.setEnabled(false);
        connectItem.setText("Connect");
        connectItem.setImage(Icons.getIcon("open.png"));
        connectItem
                .setToolTipText("Connect to and manage the selected directory server.");
        
        connectItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The enablement is refreshed before it is checked, because the selection or the
                // server's run state may have changed since the last update. Only a managed
                // profile enables Connect.
                updateButtons();
                if (connectItem.getEnabled()) {
                    manageDSA(null); 
                }
            }
        });

        startItem = new ToolItem(toolbar, SWT.PUSH);
        startItem.setEnabled(false);
        startItem.setText("Start");
        startItem.setImage(Icons.getIcon("reload.png"));
        startItem
                .setToolTipText("Start the selected directory server on the local machine.");
        
        startItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starting a server requires the server licence check to pass. A failed check
                // leaves everything unchanged.
                if (SWTUtil.isServerLicensed(shell, Licensing.LicensedProduct.MVAULT)) {
                    startDSA(); 
                }
            }
        });

        stopItem = new ToolItem(toolbar, SWT.PUSH);
        stopItem.setEnabled(false);
        stopItem.setText("&Stop");
        stopItem.setImage(Icons.getIcon("remove.png"));
        stopItem
                .setToolTipText("Stop the selected directory server on the local machine.");
        
        stopItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stopDSA();
            }
        });

        ToolItem createDsaItem = new ToolItem(toolbar, SWT.DROP_DOWN);

        createDsaItem.setText("Create...");
        createDsaItem.setImage(Icons.getIcon("add.png"));
        createDsaItem
                .setToolTipText("Create new servers or bind profiles");
        final Menu dropDownMenu = new Menu(shell, SWT.POP_UP);
        MenuItem createDsaMenuItem = new MenuItem(dropDownMenu, SWT.PUSH);
        createDsaMenuItem.setText("New Directory Server");
        createDsaMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // runNewDSAWizard returns null on cancel, on a failed privilege or licence check,
                // or when no templates are found. All app windows are refreshed only when a
                // profile was created.
                BindProfile bp = runNewDSAWizard(false, null, shell);
                if (bp != null) {
                    D3MNonTaskUtil.refreshAllAppWindowsUI();
                }
            }
        });

        final MenuItem shadowItem = new MenuItem(dropDownMenu, SWT.PUSH);
        shadowItem.setText("Shadow Directory Server");
        shadowItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shadowDSA();
            }
        });
        new MenuItem(dropDownMenu, SWT.SEPARATOR);
        MenuItem addProfItem = new MenuItem(dropDownMenu, SWT.PUSH);
        addProfItem.setText("New Bind Profile");
        addProfItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                runNewBindProfileWizard();
            }
        });
        // Clicking anywhere on the drop-down item pops its menu below the item. For bounds x=120,
        // y=2, height=40, the point (120, 42) in toolbar coordinates is mapped to display
        // coordinates before the menu is placed there.
        createDsaItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Rectangle bounds = createDsaItem.getBounds();
                Point point = new Point(
                        bounds.x, bounds.y + bounds.height);
                point = toolbar.getDisplay()
                        .map(toolbar, null, point);
                dropDownMenu.setLocation(point);
                dropDownMenu.setVisible(true);
            }
        });

        dropDownMenu.addMenuListener(new MenuListener() {
            public void menuHidden(MenuEvent e) {
            }

            public void menuShown(MenuEvent e) {
                // Shadowing needs a connectable (managed) selection, so the item mirrors Connect's
                // enabled state each time the menu opens.
                shadowItem.setEnabled(connectItem.getEnabled());
            }
        });

        scanItem = new ToolItem(toolbar, SWT.DROP_DOWN);

        scanItem.setText("Scan");
        scanItem.setImage(D3MImages.scanIcon);
        scanItem.setToolTipText("Scan servers");

        final Menu scanMenu = new Menu(shell, SWT.POP_UP);

        scanMenuItem = new MenuItem(scanMenu, SWT.PUSH);
        
        scanMenuItem.setText("Scan now");

        scanMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                startScanning();
            }
        });

        MenuItem scanHeader = new MenuItem(scanMenu, SWT.CASCADE);
        scanHeader.setText("Automatic scan");

        final Menu cascadeMenu = new Menu(shell, SWT.DROP_DOWN);

        scanHeader.setMenu(cascadeMenu);
        // SWT sends selection events to the radio item that loses the check as well as to the one
        // that gains it. Each listener therefore acts only when its own item is now selected.
        final MenuItem neverScanMenuItem = new MenuItem(cascadeMenu, SWT.RADIO);

        neverScanMenuItem.setText("Never");
        neverScanMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (neverScanMenuItem.getSelection()) {
                    // With 0, schedule stops the timer, cancels any running poll and rewrites the
                    // status bar.
                    userSelectedNumSeconds = 0;
                    schedule(userSelectedNumSeconds);
                }
            }
        });
        final MenuItem scan30MenuItem = new MenuItem(cascadeMenu, SWT.RADIO);

        scan30MenuItem.setText("Every 30 seconds");
        scan30MenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (scan30MenuItem.getSelection()) {
                    userSelectedNumSeconds = 30;
                    schedule(userSelectedNumSeconds);
                }   
            }
        });
        final MenuItem scan60MenuItem = new MenuItem(cascadeMenu, SWT.RADIO);
        scan60MenuItem.setText("Every 60 seconds");
        scan60MenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (scan60MenuItem.getSelection()) {
                    userSelectedNumSeconds = 60;
                    schedule(userSelectedNumSeconds);
                }
            }
        });
        final MenuItem scan120MenuItem = new MenuItem(cascadeMenu, SWT.RADIO);
        scan120MenuItem.setText("Every 120 seconds");
        scan120MenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (scan120MenuItem.getSelection()) {
                    userSelectedNumSeconds = 120;
                    schedule(userSelectedNumSeconds);
                }
            }
        });
        
        final MenuItem userSpecifiedScanMenuItem = new MenuItem(cascadeMenu, SWT.RADIO);
        userSpecifiedScanMenuItem.setText("User Specified Interval...");
        userSpecifiedScanMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // This also ignores the event fired when this item loses its check to another
                // interval.
                if (!userSpecifiedScanMenuItem.getSelection()) {
                    return;
                }

                NumSecondsDialog nsDlg = new NumSecondsDialog(shell, userSelectedNumSeconds,
                                                    "Choose how often M-Vault Console should perform an automatic scan "
                                                    + "of all Directory Servers.\n\n"
                                                    + "Shorter intervals may provide a more \"responsive\" display,"
                                                        + " but require more resources, and may result in a spurious "
                                                        + "\"could not reach server\" status for any server which is "
                                                        + "slow to respond. ");

                // The interval changes only if the dialog is not cancelled. Afterwards the radio
                // state is rebuilt from the resulting value: entering 60 checks "Every 60 seconds"
                // rather than the user-specified item, and cancelling with a previous value of 30
                // re-checks the 30-second item.
                if (nsDlg.open() != Dialog.CANCEL) {
                    userSelectedNumSeconds = nsDlg.getNumSeconds();
                    schedule(userSelectedNumSeconds);
                }
                userSpecifiedScanMenuItem.setSelection(false);
                if (userSelectedNumSeconds == 30) {
                    scan30MenuItem.setSelection(true);
                } else if (userSelectedNumSeconds == 60) {
                    scan60MenuItem.setSelection(true);
                } else if (userSelectedNumSeconds == 120) {
                    scan120MenuItem.setSelection(true);
                } else if (userSelectedNumSeconds == 0) {
                    neverScanMenuItem.setSelection(true); 
                } else { // user specified value
                    userSpecifiedScanMenuItem.setSelection(true);
                }
                
            }
        });

        scanItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                Rectangle bounds = scanItem.getBounds();
                Point point = new Point(
                        bounds.x, bounds.y + bounds.height);
                point = toolbar.getDisplay()
                        .map(toolbar, null, point);
                scanMenu.setLocation(point);
                scanMenu.setVisible(true);
            }
        });

        // Reads the saved interval with "0" as the default. Values below 10, including negative
        // ones, become 0, and so do unparsable strings. For example, "5" selects Never, "45"
        // selects the user-specified item and "120" selects the 120-second item. No timer is
        // started here; that happens when displayBindProfiles runs with resetStatus true.
        String intervalStr = prefs.get(AUTOMATIC_SCAN_INTERVAL, "0");

        try {
            userSelectedNumSeconds = Integer.parseInt(intervalStr);
            if (userSelectedNumSeconds < 10) {
                userSelectedNumSeconds = 0;
            }
        } catch (NumberFormatException e) {
            userSelectedNumSeconds = 0;
        }
        
        // for initialising the radio buttons in the scanCascadeMenu
        if (userSelectedNumSeconds == 0) {
            neverScanMenuItem.setSelection(true); 
        } else if (userSelectedNumSeconds == 30) {
            scan30MenuItem.setSelection(true);
        } else if (userSelectedNumSeconds == 60) {
            scan60MenuItem.setSelection(true);
        }else if (userSelectedNumSeconds == 120) {
            scan120MenuItem.setSelection(true);
        } else { // user specified value
            userSpecifiedScanMenuItem.setSelection(true);
        }

    }

    /**
     * The tabs appear in creation order: servers, agreements, failover. selectedTab is set
     * explicitly because the folder's selection listener, which normally maintains it, has not
     * fired yet.
     */
    private void createTabFolder() {
        folder = new TabFolder(this.shell, SWT.NONE);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createManagedTab(); //create managed and know DSAs tab
        createAgreementsTab(); //create agreements tab
        createFailoverTab(); //create failover tab
        
        selectedTab = dsaTab; //the first tab is the one which is selected
        folder.setSelection(selectedTab);
        
        folder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // getBindProfileForSelectedItem and updateButtons both branch on this field, so it
                // must be updated before updateButtons is called.
                selectedTab = (TabItem) e.item;
                updateButtons();
                // Hiding or showing known servers applies only to the servers tab.
                displayKnownMenuItem.setEnabled((selectedTab == dsaTab && isThereAKnownDSA));
            }
        });
    }

    private void createManagedTab() {
        dsaTab = new TabItem(folder, SWT.NONE);
        dsaTab.setText("Directory Servers");

        Composite comp = new Composite(folder, SWT.NONE);
        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        dsaTab.setControl(comp);

        // The three columns get widths 44, 28 and 28 together with their headers, in the order
        // that getText fills them.
        managedListBrowser = new ListBrowser(comp,
                                    SWT.NONE,
                                    new int[]{44, 28, 28},
                                    new String[]{"Profile", "Server", "Hostname(s)"});
        managedListBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
    
        setupManagedContextMenu();
        
        managedListBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateButtons();
            }
        });

        // A double-click does the same as the Connect button, including the check that the row is
        // a managed profile.
        managedListBrowser.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                updateButtons();
                if ( connectItem.getEnabled()) {
                    manageDSA(null); 
                }
            }
        });
        
        // Heading rows get no tooltip. For a managed profile with status ScannedOK the text reads
        // like: Scan successful for Managed DSA  "dn". A profile with no entry, or with a null
        // entry, in monitorItemMap gets the "No attempt" text.
        managedListBrowser.setToolTipProvider(new ListBrowser.ToolTipProvider<BindProfileItem>() {
            @Override
            public String getToolTip(BindProfileItem item) {
                BindProfile bp = item.profile;
                
                if (bp == null) {
                    return null;
                }
                boolean isManaged = bp.isManaged();
                DSAStatus st = monitorItemMap.get(bp);

                if (st != null) {
                    return st.tipText + " for " + (isManaged ? "Managed DSA " : "Known DSA ")
                                + " \"" + bp.getKnownDsaDN() + "\"";
                } else {
                    return "No attempt has been made to scan the " + (isManaged ? "Managed DSA \"" : "Known DSA \"") 
                            +  bp.getKnownDsaDN() + "\"";
                }
            }
        });
        
        // The order produced is: the managed heading, managed profiles by display name, the known
        // heading, then known profiles by display name. For example, the known heading compared
        // with a managed profile returns 1, so it goes after it. The same heading as a compared
        // with a known profile returns -1, so it goes before it. Display names are compared with
        // String.compareTo, which is case-sensitive.
        managedListBrowser.setComparator(new Comparator<BindProfileItem>() {
            @Override
            public int compare(BindProfileItem a, BindProfileItem b) {

                if (a == BindProfileItem.managedDescBpItem) { // the managed heading always sorts first
                    return -1;
                }
                
                BindProfile bpa = a.profile;
                BindProfile bpb = b.profile;
                
                if (bpa == null || bpb == null) {
                    if (bpa == null && bpb == null) {
                        if (a == BindProfileItem.managedDescBpItem) {
                            return -1;
                        } else if (a == BindProfileItem.knownDescBpItem) {
                            return 1;
                        }
                        return -1;
                    } else if (bpa == null) {
                        if (a == BindProfileItem.managedDescBpItem) {
                            return -1;
                        }
                        return bpb.isManaged() ? 1 : -1;
                    } else {
                        if (b == BindProfileItem.managedDescBpItem) {
                            return 1;
                        }
                        return bpa.isManaged() ? -1 : 1;
                    }
                } 

                // A managed profile always sorts ahead of a known one. Display names decide the
                // order within each group.
                if (bpa.isManaged() && !bpb.isManaged()) {
                    return -1;
                } else if (bpb.isManaged() && !bpa.isManaged()) {
                    return 1;
                }
                
                return bpa.getDisplayName().compareTo(bpb.getDisplayName());
            }
        });
        
        // Headings are drawn in bold, managed profiles in the normal font and known profiles in
        // italics, in every column.
        managedListBrowser.setFontProvider(new ListBrowser.FontProvider<BindProfileItem>() {
            public Font getFont(Font font, BindProfileItem elem, int col) {
                BindProfile bp = elem.profile;
                
                if (bp == null) {
                    return SWTResourceManager.getBoldFont(font);
                }
                if (bp.isManaged()) {
                    return SWTResourceManager.getNormalFont(font);     
                } 
                return SWTResourceManager.getItalicFont(font);
            }
        });
        
        // The backgrounds reuse the first two failover group colours. Each heading takes the
        // colour of the group it heads, so each group forms one coloured block.
        managedListBrowser.setColorProvider(new ListBrowser.ColorProvider<BindProfileItem>() {
            @Override
            public Color getBackground(BindProfileItem elem, int col) {
                Color managedColor = FailoverListComposite.groupColors[0];
                Color knownColor = FailoverListComposite.groupColors[1];

                if (elem == BindProfileItem.managedDescBpItem) {
                    return managedColor;
                } else if (elem == BindProfileItem.knownDescBpItem) {
                    return knownColor;
                }
                return elem.profile.isManaged() ? managedColor : knownColor;
            }

            @Override
            public Color getForeground(BindProfileItem elem, int col) {
                return null;
            }
        });
        
        // Only column 0 carries an image. It shows the recorded status icon, or the Unknown icon
        // when the profile has no entry or a null entry. Heading rows have no image.
        managedListBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<BindProfileItem>() {
            @Override
            public Image getImage(BindProfileItem item, int col) {
                BindProfile bp = item.profile;
                
                if (bp == null) {
                    return null;
                }

                if (col == 0) {
                    DSAStatus st = monitorItemMap.get(bp);
                    if (st != null) {
                        return st.icon;
                    }
                }
                return col == 0 ?  DSAStatus.Unknown.icon : null;
            }

            // Heading rows show their description in column 0 only. Profile rows show the display
            // name, the known DSA DN and the bind address's friendly string in columns 0 to 2.
            @Override
            public String getText(BindProfileItem item, int col) {
                BindProfile bp = item.profile;
                if (bp == null) {
                    return col == 0 ? item.descriptionItem : null;
                }
                if (col == 0) {
                    return bp.getDisplayName();
                } else if (col == 1) {
                    return bp.getKnownDsaDN().toString();
                } else if (col == 2) {
                    return bp.getBindProfileAddress().getFriendlyString();
                }
                return null;
            }
        });
    }
 
    private void createFailoverTab() {
        failoverTab = new TabItem(folder, SWT.NONE);
        failoverTab.setText("Failover");

        Composite comp = new Composite(folder, SWT.NONE);
        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        failoverTab.setControl(comp);
        
        // Routes actions from the failover view back into this window: master change, member
        // removal and opening a connection. modifyProfile is implemented with an empty body.
        FailoverListComposite.FailoverListCallback callback = new FailoverListComposite.FailoverListCallback() {
        
            public void modifyProfile(DN dsaDN) {
            }

            public void makeMaster(DN failoverGroupDN, DN newMasterDN) {
                changeFailoverMaster(failoverGroupDN, newMasterDN);
            }
            
            public void removeMember(DN failoverGroupDN, DN memberDN) {
                removeFailoverMember(failoverGroupDN, memberDN);
            }
            
            public void openConnection(DN memberDN) {
                if (memberDN == null) {
                    return;
                }

                // Only a member that has a managed bind profile can be opened. A member with no
                // profile or a known-only profile gets an error dialog instead.
                BindProfile bp = bpl.getProfile(memberDN);
                if (bp == null || !bp.isManaged()) {
                    D3MUtil.errorDialog(shell, "Cannot connect to non-managed DSA", "\""
                            + memberDN + "\" is not a managed DSA");
                    return;
                }
                manageDSA(bp);
            }
            
            public void selectionChanged() {
                updateButtons();
            }
            
            public void statusChanged() {
                // The tab image is set through asyncExec. The runnable reads failoverListComposite
                // when it runs, and sets no image while that field is null.
                Display.getDefault().asyncExec(new Runnable () {
                    public void run() {
                        failoverTab.setImage(failoverListComposite == null ? null : failoverListComposite.getListImage());
                    }
                });
            }
        };
        failoverListComposite = new FailoverListComposite(comp, callback);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        failoverListComposite.setLayoutData(gd);
        failoverListComposite.layout();
    }
    
    private void createAgreementsTab() {
        agreementsTab = new TabItem(folder, SWT.NONE);
        agreementsTab.setText("Shadowing Agreements");

        Composite comp = new Composite(folder, SWT.NONE);
        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        agreementsTab.setControl(comp);
        
        // The agreement view reports its aggregate status image and selection changes through this
        // callback. The image is applied on the UI thread.
        AgreementListComposite.AgreementListCallback callback = new AgreementListComposite.AgreementListCallback() {
            @Override
            public void statusChanged(final Image tabImage) {
                // This method can be called from a background scan
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        agreementsTab.setImage(tabImage);
                    }
                });
            }
            
            @Override
            public void selectionChanged() {
                updateButtons();
            }
        };
        
        agreementListComposite = new AgreementListComposite(comp, callback);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        agreementListComposite.setLayoutData(gd);
        agreementListComposite.layout();
    }

    /**
     * Connect is enabled for any managed profile. Start and Stop are enabled only for profiles
     * managed on this machine, from the run state: RUNNING enables Stop, NOT_RUNNING enables
     * Start, and any other state enables neither. On the agreements tab there is never a profile,
     * so all three are disabled there.
     */
    private void updateButtons() {
        boolean enableStart = false;
        boolean enableStop = false;
        boolean enableConnect = false;

        BindProfile bp = getBindProfileForSelectedItem();
        if (bp != null) {
            enableConnect = bp.isManaged();
            if (enableConnect) {
                if (bp.isManagedOnLocalSystem()) {
                    // The state is looked up from the profile's service name and the pid file
                    // "dsa.pid" in the server directory. For example, a server directory /srv/dsa
                    // gives /srv/dsa/dsa.pid on Unix.
                    Briritix.RunState st = Briritix.getServerState(bp.getServiceName(), bp.getDsadir() + File.separator + "dsa.pid");
                    switch (st) {
                    case RUNNING:
                        enableStop = true;
                        break;
                    case NOT_RUNNING:
                        enableStart = true;
                        break;
                    default:
                        break;
                    }
                }
                enableConnect = true;
            }
        }

        startItem.setEnabled(enableStart);
        stopItem.setEnabled(enableStop);
        connectItem.setEnabled(enableConnect);

        // The previous tab's extra toolbar item is removed on every call, and a new one is added
        // only for the failover or agreements tab. The servers tab therefore never shows one.
        if (SWTUtil.isWidgetThere(tabSpecificItem)) {
            tabSpecificItem.dispose();
            tabSpecificItem = null;
        }
        
        if (selectedTab == failoverTab) {
            tabSpecificItem = failoverListComposite.createMenuOnToolBar(shell, toolbar);
        }
        
        if (selectedTab == agreementsTab) {
            tabSpecificItem = agreementListComposite.createMenuOnToolBar(shell, toolbar);
        }
    }

    public void onCurrentViewChange() {
       updateStatus();
    }
    
    @Override
    void enableContents(boolean e) {
        // Disables the whole tab folder and everything in it.
        folder.setEnabled(e);
    }


    /**
     * Get the Bind Profile list and populate the list browser with
     * servers to manage
     */
    public void loadBindProfiles() {
        
        // If loading returns false (for example, the passphrase is not given) or throws an
        // IOException, the application exits with status 1 and no window content is filled.
        try {
            if (!BindProfileUtils.loadBindProfiles(shell, "M-Vault Console", 
                            "You must enter your passphrase to run M-Vault Console.", false, 
                            true)) {
                System.exit(1);
            }
        } catch (IOException e) {
            D3MUtil.errorDialog(shell, "I/O error", "Failed to save bind profiles");
            logger.warning("Failed to save bind profiles", e);
            System.exit(1);
        }
        
        // bpl must be set before the loop below and before any scan or callback reads it.
        bpl = BriritixBindProfiles.getBindProfileList();
        boolean anyManaged = false;
        for (Iterator<BindProfile> iter = bpl.iterator(); iter.hasNext();) {
            BindProfile bp = iter.next();
            if (bp.isManaged()) {
                anyManaged = true;
                break;
            }
        }
        
        // With no managed profile at all, the list is left empty and no scan or timer is started.
        // Profiles added later through the wizards call displayBindProfiles themselves.
        if (!anyManaged) {
            MessageDialog.openInformation(shell, 
                    "No Managed DSAs Configured", 
                    "You currently do not have any managed DSAs configured.\n\n" +
                    "You can use the \"Create\" option to create a new DSA, or to create a bind profile" +
                    " for an existing DSA."); 
            return;
        } 

        // true clears all statuses and then starts one scan or schedules the timer, according to
        // the saved interval.
        displayBindProfiles(true, null);
    }

    /**
     * Get the bind profile list and populate the list browser 
     */
    public void redisplayBindProfiles() {
        // The current selection is captured before the list is rebuilt, so the same profile is
        // selected again afterwards.
        BindProfile bp = this.getBindProfileForSelectedItem();
        displayBindProfiles(true, bp);
        D3MNonTaskUtil.refreshAllAppWindowsUI();
    }

    private void reloadBindProfileList() {
        // Confirmation is needed only when child windows exist. Contexts are closed before the
        // list is reloaded, so no window keeps a profile that has been replaced.
        if (D3MNonTaskUtil.anyWindowsOpen()) {
            if (!MessageDialog.openConfirm(shell, "Reload bind profiles", "All open DSA windows will close.\n"
                    + "Are you sure you want to reload bind profiles?")) {
                return;
            }
        }
        
        DSAContextManager.removeAllContexts();
        BindProfileUtils.reloadBindProfiles(app.getAppName());
        displayBindProfiles(true, null);
    }

    private void selectBindprofile(BindProfile bp) {
        if (bp != null) {
            // Rows are matched by display name, not by object identity, so a profile object
            // rebuilt by a wizard or a reload still finds its row. Heading rows are skipped.
            for (BindProfileItem i : this.managedListBrowser) {
                if (i.profile == null) {
                    continue;
                }
                if (i.profile.getDisplayName().equals(bp.getDisplayName())) {
                    managedListBrowser.setSelected(i);
                }
            }
        }
        
        // If nothing matched or bp was null, the first item is selected. Inside
        // displayBindProfiles the headings have not been added yet when this runs, so that item is
        // a profile row.
        if (this.managedListBrowser.getSelected() == null && this.managedListBrowser.getItemCount() > 0) {
            managedListBrowser.setSelected(managedListBrowser.getItem(0));
        }
        updateButtons();
    }

    /**
     * Refresh the viewers based on the changes in bind profiles. 
     *
     */
    private void displayBindProfiles(boolean resetStatus, BindProfile itemToSelect) {

        // Populate the context information
        managedListBrowser.clearAll();
        // Statuses are kept when only the known-server filter changes, and cleared when the
        // profile list itself may have changed.
        if (resetStatus) {
            this.monitorItemMap.clear();
        }
        isThereAKnownDSA = false;
        isThereAManagedDsa = false;
        for (Iterator<BindProfile> iter = BriritixBindProfiles.getBindProfileList().iterator(); iter.hasNext();) {
            BindProfile bp = iter.next();
            if (!isThereAKnownDSA) {
                // A known profile counts only if it has an access point. For example, with A
                // managed, B known with an access point and C known without one, both flags become
                // true; if actionToDisplayKnown is false, only A is listed, but the menu item is
                // still enabled because of B.
                isThereAKnownDSA = (!bp.isManaged() && bp.getAP() != null);
            }
            if (!isThereAManagedDsa) {
                isThereAManagedDsa = bp.isManaged();
            }
            if (bp.isManaged() || (actionToDisplayKnown && bp.getAP() != null)) {    
                managedListBrowser.addItem(new BindProfileItem(bp));
            }
        }
        
        if (resetStatus) {
            // With a positive interval the timer is rescheduled; schedule stops any previous timer
            // first. Otherwise exactly one scan runs now.
            if (this.userSelectedNumSeconds > 0) {
                schedule(this.userSelectedNumSeconds);
            } 
            else { // do one scan
                startScanning();
            }
        }

        // Selection happens before the headings are added, so the fallback never lands on a
        // heading.
        selectBindprofile(itemToSelect);
        
        displayKnownMenuItem.setEnabled( (selectedTab == dsaTab && isThereAKnownDSA ));
        // The headings are appended last. The comparator places them at the top of their groups.
        if (this.isThereAManagedDsa) {
            managedListBrowser.addItem(BindProfileItem.getManagedDescItem());
        }
        if (this.isThereAKnownDSA && actionToDisplayKnown) {
            managedListBrowser.addItem(BindProfileItem.getKnownDescItem());
        }
    }
    
    public void refreshFailoverTable() {
        // Skipped once the failover composite is disposed or was never created. updateList is
        // passed true, true.
        if (SWTUtil.isWidgetThere(failoverListComposite)) {
            failoverListComposite.updateList(true, true);
        }
    }

    public void refreshAgreementListView() {
        if (SWTUtil.isWidgetThere(agreementListComposite)) {
            // The shared agreement info is refreshed before the view is rebuilt from it.
            AccumulatedShadowInfo.refreshAgreementInfo();
            agreementListComposite.rebuildListAndUpdateListBrowser();
        }
    }
    
    private void startDSA() {

        // On Windows, the privilege check must pass before anything is started.
        if (Briritix.isWindows) {
            if(!SWTUtil.checkPrivilegeLevel(shell, getMultiApplication())) {
                return;
            }
        }
        
        // The profile and its directory are captured on the UI thread, because the background task
        // must not read the selection.
        final BindProfile bp = getBindProfileForSelectedItem();
        final String dir = bp.getDsadir();

        new D3MTask(shell,
                "Starting directory server",
                "Start directory server",
                false, true) {


            @Override
            public void d3mBGTask() throws D3MException, ServiceException {
                // With service management, the profile's service is started. Otherwise the server
                // is refused if the pid file shows it running, and is launched directly.
                if (ServiceUtils.serviceManagementSupported()) {
                    if (!D3ServiceManagement.startService(bp.getServiceName())) {
                        throw new D3MException("Start directory server",
                                "Unable to start " + ServiceUtils.getServiceDescription(), "");
                    }
                } else {
                    if (Briritix.getServerState(dir + File.separator + "dsa.pid") == Briritix.RunState.RUNNING) {
                        throw new D3MException("Start directory server",
                                                "The directory server is already running", "");
                    }
                    // The command is the server executable followed by -D and the server
                    // directory. For example, a directory /srv/dsa gives [exec, -D, /srv/dsa].
                    Vector<String> command = new Vector<String>();
                    command.add(BriritixUtil.d3ExecPathStr);
                    command.add("-D");
                    command.add(dir);

                    ProcessBuilder pb = new ProcessBuilder(command);
                    // The server's output goes to the console's own, so no pipe fills up while
                    // this task waits.
                    pb.inheritIO();

                    Process proc = null;
                    try {
                        proc = pb.start();
                    } catch (IOException ioe) {
                        throw new D3MException("Start directory server",
                                                "Problem in I/O", ioe.getLocalizedMessage());
                    }
                    
                    try {
                        // The task blocks until the launched process exits. Any non-zero exit code
                        // is reported as a failed start, and an interrupt is reported as an
                        // interrupted startup.
                        int ret = proc.waitFor();
                        if (ret != 0) {
                            throw new D3MException("Start directory server",
                                    "Starting the directory server returned with the exit code <" + ret + ">", "");
                        }
                    } catch (InterruptedException e) {
                        throw new D3MException("Start directory server",
                                                "Directory server startup has been interrupted",
                                                e.getLocalizedMessage());
                    }

                }
            }

            @Override
            public void d3mFGTask() {
                // Runs only after a successful start. The server is marked reachable and the views
                // are refreshed before the user is asked whether to connect.
                updateMonitorStatus(bp, DSAStatus.ScannedOK);
                MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                mb.setText("Directory Server Started");
                mb.setMessage("The directory server below has been started:\n\n" + dir +
                               "\n\nDo you wish to connect to and manage" + " it now?");

                if (mb.open() == SWT.YES) {
                    manageDSA(bp);
                } else {
                    // If the user declines, the context for this server is closed.
                    DSAContextManager.removeContext(bp.getKnownDsaDN());
                }
            }

            @Override
            public boolean d3mTaskException(Exception e) {
                // Only service and task errors are treated as handled, and they mark the server
                // unreachable. Returning false leaves every other exception type to D3MTask.
                if (!(e instanceof ServiceException) && !(e instanceof D3MException)) {
                    return false;
                }

                updateMonitorStatus(bp, DSAStatus.UnavailableError);
                return true;
            }
        }.syncStart();
    }


    private void stopDSA() {

        if (Briritix.isWindows) {
            if(!SWTUtil.checkPrivilegeLevel(shell, getMultiApplication())) {
                return;
            }
        }

        final BindProfile bp = getBindProfileForSelectedItem();

        new D3MTask(shell, "Stopping directory server", "Stop directory server", false, true) {
            @Override
            public void d3mBGTask() throws D3MException, ServiceException {
                // Stops either the service or, without service management, the process named in
                // the pid file. Each error result becomes a D3MException with its own hint; a
                // result not listed in the switch ends the task normally.
                if (ServiceUtils.serviceManagementSupported()) {
                    if (!D3ServiceManagement.stopService(bp.getServiceName())) {
                        throw new D3MException("Stop directory server",
                                        "Unable to stop " + ServiceUtils.getServiceDescription(), "");
                    }
                } else {
                    String errMsg = "Unable to stop the directory server";
                    Briritix.StopResult res = Briritix.stopServer(bp.getDsadir() + File.separator + "dsa.pid");

                    switch (res) {
                    case PID_OUT_OF_RANGE:
                    case CORRUPT_FILE:
                        throw new D3MException("Stop directory server", errMsg,
                                            "Please check if the PID file is corrupt or contains an incorrect PID");
                    case EPERM:
                        throw new D3MException("Stop directory server", errMsg,
                                        "Please check if you have the relevant permissions required to perform this operation");
                    case EINVAL:
                    case UNSUPPORTED_PLATFORM:
                        // These two results are passed through logger.unexpected, and the
                        // exception it returns is what gets thrown.
                        throw logger.unexpected(new D3MException(
                                                "Stop directory server",
                                                errMsg,
                                                "Received error <" + res
                                                        + "> on trying to stop the directory server on Unix"));
                    case IO_ERROR:
                    case OTHER_ERROR:
                        throw new D3MException("Stop directory server", errMsg, "An unexpected error <" + res + "> occured. Please try again");
                    }
                }
            }

            @Override
            public void d3mFGTask() {
                // After a stop, the server's context is closed and the server is shown as
                // unreachable without waiting for the next scan.
                DSAContextManager.removeContext(bp.getKnownDsaDN());
                updateMonitorStatus(bp, DSAStatus.UnavailableError);
            }

            @Override
            public boolean d3mTaskException(Exception e) {
                if (!(e instanceof ServiceException) && !(e instanceof D3MException)) {
                    return false;
                }
                // A failed stop only re-evaluates the buttons; the server's status is left as it
                // was.
                updateButtons();
                return true;
            }
        }.syncStart();
    }
    
    private synchronized void scanManaged() {
        // When a scan is already running, a second request only refreshes the status text. It does
        // not start a parallel poll.
        if (scanInProgress) {
            updateScanLabel();
            return; // a manual scan of DSA has been initiated 
                    // while an automatic scan is in progress
        }
        // Both maps are keyed by address string. Profiles that share an address collapse into one
        // key, and the profile iterated last holds the bpAddrMap entry that receives the poll
        // result.
        final Map<String, Boolean> bpCheckMap = new HashMap<String, Boolean>(); // maps DSA address -> "check" status
        final Map<String, BindProfile> bpAddrMap = new HashMap<String, BindProfile>(); // maps DSA address -> bind profile
        
        for (Iterator<BindProfile> iter = bpl.iterator(); iter.hasNext();) {
            BindProfile bp = iter.next();
            // Managed profiles and known profiles with an access point are polled. Each is marked
            // Scanning first, so its icon changes before any reply arrives.
            if (bp.isManaged() || bp.getAP() != null) {
                bpAddrMap.put(bp.getBindProfileAddress().toString(), bp);
                bpCheckMap.put(bp.getBindProfileAddress().toString(), Boolean.FALSE);
                setStatus(bp, DSAStatus.Scanning);
            }
        }
        
        // With nothing to poll, the method returns without setting scanInProgress, so no
        // completion is ever expected.
        if (bpAddrMap.size() == 0) {
            return;
        }
        scanInProgress = true; 

        // One callback serves every address. Each completion marks its address checked and
        // recomputes scanInProgress. For example, with three addresses, after two replies one
        // FALSE remains and the scan is still in progress; the third reply makes it false, and the
        // label then shows the last scan time.
        scanCallback = PollDSAs.check(bpAddrMap.keySet(),
                            new PollDSAs.PollDSACallback() {
                                public void pollStarting(String addrStr, int pollRef) {
                                    MVCMsg.dsa_poll_starting(addrStr, pollRef);
                                }
                                // A cancelled poll is only logged. It does not mark its address as
                                // checked.
                                public void pollCancelled(String addrStr, int pollRef) {
                                    MVCMsg.dsa_poll_timeout(addrStr, pollRef);
                                }
                                public void pollComplete(String addrStr, int pollRef, boolean success) {
                                    BindProfile bp = bpAddrMap.get(addrStr);
                                    
                                    if (success) {
                                        MVCMsg.dsa_poll_ok(addrStr, pollRef);
                                        
                                        setStatus(bp, DSAStatus.ScannedOK);
                                        bpCheckMap.put(addrStr, Boolean.TRUE);
                                    } else {
                                        MVCMsg.dsa_poll_failed(addrStr, pollRef);
                                        
                                        setStatus(bp, DSAStatus.UnavailableError);
                                        bpCheckMap.put(addrStr, Boolean.TRUE);
                                    }
                                    refreshDsaListBrowser();
                                    scanInProgress = bpCheckMap.values().contains(Boolean.FALSE);
                                    updateScanLabel();
                                }
                        });
    }

    /**
     * Stops the timer and, unless seconds is 0, reschedules it with the
     * given interval. The interval is saved in the preferences.
     * @param seconds 
     */
    private synchronized void schedule(int seconds) {
        // The timer is stopped first, so rescheduling never leaves two timers running. Even 0 is
        // written to the preferences, so "Never" persists across sessions.
        timerTask.stop();

        prefs.put(AUTOMATIC_SCAN_INTERVAL, String.valueOf(seconds));

        if (seconds == 0) {
            stopScanning();
            updateScanLabel();
            return;
        }

        // The timer takes milliseconds. For example, 30 seconds is scheduled as 30000.
        timerTask.schedule(seconds * 1000);
    }

    private void setStatus(BindProfile bp, DSAStatus monitorStatus) {
        // A null monitorStatus is stored as a null entry. The providers treat that like a profile
        // with no entry: Unknown icon and the "No attempt" tooltip.
        monitorItemMap.put(bp, monitorStatus);
        
        DSAStatus res = null;
        
        // getLargerEnum folds over all stored statuses, starting from null. The result is the
        // status whose icon the servers tab shows; the image is set through asyncExec because poll
        // callbacks also call this method.
        for (DSAStatus status : monitorItemMap.values()) {
            res = BriritixUtil.getLargerEnum(res, status);
        }
        
        // The tab icon belongs to the status that BriritixUtil.getLargerEnum picks across all
        // profiles. It is null when no status is stored.
        final Image tabImage = res == null ? null : res.icon;

        Display.getDefault().asyncExec(new Runnable () {
            public void run() {
                dsaTab.setImage(tabImage); 
            }
        });
    }

    private void manageDSA(BindProfile bp) {
        // A null argument means the current selection is used. With no selection, or a heading
        // selected, nothing happens.
        BindProfile bpt = (bp == null) ? getBindProfileForSelectedItem() : bp;

        if (bpt == null) {
            return;
        }

        D3MNonTaskUtil.manageDSA(bpt,  null);
    }
    
    private void shadowDSA() {
        final BindProfile bp = getBindProfileForSelectedItem();
        
        if (bp == null) {
            return;
        }
        
        // The connection runs in the background. The check and the wizard run in the foreground,
        // because they open dialogs.
        new D3MTask(shell, "Connecting to directory server", 
                "Connect to directory server", false, true) {
            BriritixDirectorySession ds = null;
            
            @Override
            public void d3mBGTask() throws DSAPIException, D3MException {
                ds = D3MNonTaskUtil.connectDSA(bp, true);
                
            }

            @Override
            public void d3mFGTask() {
                // A server configured as a failover mirror cannot be shadowed. Otherwise the
                // new-server wizard is opened with the selected server's known DN as the one to
                // shadow.
                if (ds.getConfigManager().getConfigEntry().isFailoverMirror()) {
                    D3MUtil.raiseError(shell, "Can not shadow the server as it is part of a failover group but not the master.");
                } else  {
                    BindProfile newBp = runNewDSAWizard(false, bp.getKnownDsaDN(), shell);
                    if (newBp != null) {
                        D3MNonTaskUtil.refreshAllAppWindowsUI();
                    }
                }
            }
        }.start();    
    }

    private void setupManagedContextMenu() {
        // The context menu belongs to the servers list. Its actions read the selection through
        // getBindProfileForSelectedItem, which reads this list only while the servers tab is
        // selected.
        final Menu dsaContextMenu = new Menu(managedListBrowser);
        MenuItem item = new MenuItem(dsaContextMenu, SWT.CASCADE);
        item.setText("&Bind Profile");
        Menu bindProfMenu = new Menu(item);
        item.setMenu(bindProfMenu);

        final MenuItem prof_mod_item = new MenuItem(bindProfMenu, SWT.PUSH);
        prof_mod_item.setText("&Modify");
        prof_mod_item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {                
                runBindProfileWizard();
            }
        });

        final MenuItem prof_rm_item = new MenuItem(bindProfMenu, SWT.PUSH);
        prof_rm_item.setText("&Remove");
        prof_rm_item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                removeBindProfile();
            }
        });
        managedListBrowser.setMenu(dsaContextMenu);

        dsaContextMenu.addMenuListener(new MenuAdapter() {
            // Modify and Remove are enabled only when a profile row is selected. An empty
            // selection or a heading row disables both.
            public void menuShown(MenuEvent e) {
                BindProfileItem item = managedListBrowser
                        .getSelected();

                BindProfile bp = null;
                if (item != null) {
                    bp = item.profile;
                }

                prof_mod_item.setEnabled(bp != null);
                prof_rm_item.setEnabled(bp != null);
            }
        });
    }


    /**
     * Runs the bind profile wizard to modify the selected bind profile.
     */
    private void runBindProfileWizard() {
    	
        BindProfile bp = getBindProfileForSelectedItem();

        DN dsaDN = bp.getKnownDsaDN();
        // Changing a profile closes the server's open window, so the user must confirm first.
        DSAContext ctx = DSAContextManager.getExistingContext(dsaDN);
        if (ctx != null && ctx.isWindowOpen()) {
            if (!MessageDialog.openConfirm(shell, "Modify bind profile", "A window is open for this DSA. " +
                "Modifying this bind profile would close the window.\n" +
                "Are you sure you want to modify this bind profile?")) {
                return;
            }
        }

        BindProfileWizard wiz = new BindProfileWizard(true, bp, bpl.hasPassphrase(),
                X509Manager.getPasswordProvider(), null, null, true);

        new BriritixWizardDialog(shell, wiz).open();

        // A null profile means the wizard was cancelled, and the existing profile is left
        // untouched.
        BindProfile newBp = wiz.getBindProfile();

        if (newBp == null) {
            return;
        }

        // The old profile is removed from the list and its status is dropped before its
        // replacement is added. The context keyed by the old DN is closed so that no window keeps
        // using the old profile.
        bpl.removeBindProfile(bp);
        this.monitorItemMap.remove(bp);

        DSAContextManager.removeContext(dsaDN);

        try {
            // makeNameUnique runs before addProfile. An OperationFailedException from either is
            // passed to logger.unexpected and rethrown.
            bpl.makeNameUnique(newBp);
            bpl.addProfile(newBp);
        }
        catch (OperationFailedException e) {
            throw logger.unexpected(e);
        }
        // saveAndRefresh with true clears all statuses and rescans, with the new profile selected.
        setStatus(newBp, null);
        saveAndRefresh(true, newBp);
    }
    
    private void removeBindProfile() {
        BindProfile bp = getBindProfileForSelectedItem();
        
        DN dsaDN = bp.getKnownDsaDN();

        DSAContext ctx = DSAContextManager.getExistingContext(dsaDN);
        // Two separate confirmations may be needed: one if the server's window is open, and one if
        // the server belongs to a failover group. Declining either keeps the profile.
        if (ctx != null && ctx.isWindowOpen()) {
            if (!MessageDialog.openConfirm(shell, "Remove bind profile", "A window is open for this DSA. " +
                "Removing this bind profile would close the window.\n" +
                "Are you sure you want to remove this bind profile?")) {
                return;
            }
        }

        if (FailoverGroups.isFailoverParticipant(bp.getKnownDsaDN())) {
            if (!MessageDialog.openConfirm(shell, "Remove bind profile", "This profile is for a DSA belonging to the failover " +
                 " group." + "\nAre you sure you want to remove it?")) {
                return;
            }
        }

        boolean deleteService = false;
        // Deleting the service is offered only where service management is supported and the
        // profile names a service.
        if (ServiceUtils.serviceManagementSupported() && bp.getServiceName() != null) {
            deleteService = MessageDialog.openQuestion(shell, "Remove " + ServiceUtils.getServiceDescription(), 
                             "This profile has an associated "
                             + ServiceUtils.getServiceDescription() + "."
                             + "\n\n" + "Would you like to stop and delete the " +
                                     ServiceUtils.getServiceDescription() + " too?");
        }
        
        if (deleteService) {
            // The service is deleted synchronously before the profile is removed. A failure is
            // reported in a dialog, but the profile is still removed afterwards.
            BackgroundTask.syncStart(new BackgroundTask("Deleting " + ServiceUtils.getServiceDescription() + " ...") {
                // Starts as true, so the failure dialog appears only when deleteService actually
                // returns false.
                boolean svcDeleted  = true;
                
                final String errStr = "There were problems in deleting the associated " + ServiceUtils.getServiceDescription() + ".";

                public void background() throws ServiceException {
                    svcDeleted = D3ServiceManagement.deleteService(bp.getServiceName());
                }

                public void foreground() {
                    if (!svcDeleted) {
                        MessageDialog.openError(shell, "Delete " + ServiceUtils.getServiceDescription(),
                                        errStr 
                                        );
                    }
                }

                public boolean exception(Exception e) {
                    if (e instanceof ServiceException) {
                        
                        MessageDialog.openError(shell, "Delete " + ServiceUtils.getServiceDescription(),
                                errStr +
                                "\n<" + ((ServiceException)e).getLocalizedMessage() + ">");
                        return true;
                    }
                    return false;
                }
                });
        }

        bpl.removeBindProfile(bp);
        this.monitorItemMap.remove(bp);

        DSAContextManager.removeContext(dsaDN);
        
        // false keeps the other profiles' statuses and starts no rescan. The failover table is
        // refreshed so that it drops the removed profile.
        saveAndRefresh(false, null);
        refreshFailoverTable();
    }

    private BindProfile getBindProfileForSelectedItem() {
        BindProfile bp = null;
        
        // The failover tab resolves its selected member DN through bpl, which gives null for a
        // member without a profile. The agreements tab always gives null. The servers tab gives
        // the row's profile, or null for a heading or an empty selection.
        if (selectedTab == failoverTab) {
            DN dn = failoverListComposite.getSelectedDSA();
            bp = bpl.getProfile(dn);
        } else if (selectedTab == agreementsTab) {
                // no bind profile for the agreements tab
        } else {
            BindProfileItem item = managedListBrowser.getSelected();
            if (item != null) {
                bp = item.profile;
            }
        }
    
        return bp;
    }
        
    /**
     * Runs the wizard which creates a new directory server.
     * @param isMirror Whether the new server is a failover mirror.
     * @param knownDsaToShadow The DSA being shadowed. If null, a new (blank template) server is created.
     * @param parent The parent shell for the dialogs.
     */
    public BindProfile runNewDSAWizard(boolean isMirror, DN knownDsaToShadow, Shell parent) {

        // The privilege check on Windows and the licence check both return null. Callers treat
        // null the same way as a cancelled wizard.
        if (Briritix.isWindows) {
            if(!SWTUtil.checkPrivilegeLevel(shell, getMultiApplication())) {
                return null;
            }
        }
    	if (!SWTUtil.isServerLicensed(parent, Licensing.LicensedProduct.MVAULT)) {
    	    return null;
    	}

        // Get templates
        List<String> templateNames = new ArrayList<String>();

        templateNames.add("dsa-setup");
        templateNames.add("mhs-dsa-setup");
        templateNames.add("mlink-dsa-setup");
        templateNames.add("sls-dsa-setup");

        // Only a fresh server needs one of the four templates to be present. When shadowing, the
        // wizard is opened without that check.
        if (knownDsaToShadow == null) {
            String errStr = DSASetupWizard.anyTemplatesPresent(templateNames);

            if (errStr != null) {
                D3MUtil.errorDialog(parent, "No Templates Available", errStr);
                return null;
            }
        }

        // Open dialog
        DSASetupWizard wizard = new DSASetupWizard(knownDsaToShadow, 
                (isMirror || knownDsaToShadow == null) ? 
                        null
                        :
                        DSAContextManager.getExistingSession(knownDsaToShadow), 
                        templateNames 
                        );
        
        BriritixWizardDialog dialog = new BriritixWizardDialog(parent, wizard);
        int clicked = dialog.open();
        
        if (clicked != Dialog.OK) {
            return null;
        }
        BindProfile newBp = wizard.getNewBindProfile();

        // The new row is added and selected directly, without a full redisplay. Callers refresh
        // all app windows afterwards when a profile is returned.
        BindProfileItem bProfItem = new BindProfileItem(newBp);
        managedListBrowser.addItem(bProfItem);
        managedListBrowser.setSelected(bProfItem);
       
        // The wizard's success means the server was created and started, so it is marked reachable
        // without a scan.
        updateMonitorStatus(newBp, DSAStatus.ScannedOK); // DSA is up 

        if (isMirror) {
            D3MUtil.infoDialog(parent, "Directory Server Created Successfully",
                "The mirror directory server has been created and started successfully.");
        } else {
            boolean connectNow = MessageDialog.openQuestion(parent, "Directory Server Created Successfully",
                "The directory server has been created and started successfully.\n\n"
                + "Do you wish to connect to and manage it now?");
          
            if (connectNow) {
                manageDSA(newBp);
            }
        }
        
        return newBp;
    }
    
    private void updateMonitorStatus(BindProfile bp, DSAStatus monitorStatus) {
        // Buttons are updated first, so the new row's Start, Stop and Connect states are correct
        // before the status and the three views are refreshed.
        updateButtons();
        setStatus(bp, monitorStatus);
        refreshDsaListBrowser();
        refreshFailoverTable(); 
        refreshAgreementListView();
    }


    /*
     * Runs the bind profile wizard to add a new bind profile.
     */
    private void runNewBindProfileWizard() {
        BindProfileWizard wiz = new BindProfileWizard(true, null, bpl.hasPassphrase(),
                X509Manager.getPasswordProvider(), null, null, true);

        new BriritixWizardDialog(shell, wiz).open();

        // A null result means the wizard was cancelled, and nothing is added.
        BindProfile newBp = wiz.getBindProfile();

        if (newBp == null) {
            return;
        }

        // Add the new bind profile to the parent profile list
        bpl.makeNameUnique(newBp);
        try {
            bpl.addProfile(newBp);
            setStatus(newBp, null);
        }
        catch (OperationFailedException e) {
            throw logger.unexpected(e);
        }
        saveAndRefresh(true, newBp);
    }

    /**
     * Establish a new failover master.
     * 
     * @param groupDN
     *            the failover group.
     * @param newMasterDN
     *            the new master DSA.
     */
    private void changeFailoverMaster(DN groupDN, DN newMasterDN) {
        BindProfile bp = null;
        boolean controlled = false;
        boolean confirmed = false;
    
        // The choice depends on whether the probable master has a bind profile. Without one, only
        // a forced failover is offered. If the chosen DSA is already the master, a reset is
        // offered, which also takes the forced path. Otherwise the user picks Normal or Forced.
        DN currentMaster = FailoverGroups.getProbableMaster(groupDN);
        if (currentMaster != null) {
            bp = bpl.getProfile(currentMaster);
        }

        // Built up front, but only opened in the branch that offers Normal or Forced.
        ExtensibleDialog d = new ExtensibleDialog(shell, "Change Failover Master");

        if (bp == null) {
            confirmed = D3MUtil.queryDialog(shell, "Change Failover Master",
                    "A \"Forced\" failover involves telling all current "
                            + "contactable members of the group who the master of the "
                            + "group should be.\n\n"
                            + "A forced failover should be used when the existing "
                            + "master is not contactable, or if the group is "
                            + "reporting multiple masters.\n\n"
                            + "Do you want to perform a forced failover to \""
                            + newMasterDN + "\"?");
            if (!confirmed) {
                return;
            }
        } else {
            if (currentMaster.equals(newMasterDN)) {
                confirmed = D3MUtil
                        .queryDialog(
                                shell,
                                "Reset Failover Master",
                                "This will tell all contactable members of the group that \""
                                        + newMasterDN + "\" is the group master.\n\n"
                                        + "Do you want to reset the failover master?");

                if (!confirmed) {
                    return;
                }
            } else {
                new DX_Label(
                        d,
                        "A \"Normal\" failover involves informing the current master ("
                                + currentMaster
                                + ") to complete any "
                                + "outstanding operations before gracefully failing over "
                                + "to the new master ("
                                + newMasterDN
                                + ").\n\n"
                                + "A \"Forced\" failover involves telling all current "
                                + "contactable members of the group who the master of the "
                                + "group should be.\n\n"
                                + "A forced failover should be used when the existing "
                                + "master is not contactable, or if the group is "
                                + "reporting multiple masters.\n\n", false, false);

                final String[] failoverOptions = { "Normal", "Forced" };

                DX_Radio dr = new DX_Radio(d,
                        "Which type of failover should be performed?",
                        failoverOptions, 0);

                if (Dialog.OK != d.open()) {
                    return;
                }
                // Index 0 of failoverOptions is "Normal". Only that choice makes the task contact
                // the current master alone.
                controlled = dr.getResult() == 0;
            }
        }

        // Final copies for use in the task
        final boolean controlledFinal = controlled;
        final BindProfile masterBPFinal = bp;

        final String actionStr = controlled ? "Attempting normal failover"
                : "Attempting forced failover";

        new D3MTask(shell, actionStr, actionStr, false, true) {
            // Maps each contacted DSA to null on success, or to the exception that prevented the
            // update. The two flags summarise the map for the result dialog.
            HashMap<DN, Exception> membersInformed = new HashMap<DN, Exception>();
            boolean someMembersFailed = false;
            boolean someMembersWorked = false;

            @Override
            public void d3mBGTask() throws DSAPIException, D3MException {
                if (controlledFinal) {
                    // A normal failover contacts only the current master, sets its failover target
                    // and commits. Its own DN is recorded as the single success.
                    BriritixDirectorySession ds = D3MNonTaskUtil.connectDSA(masterBPFinal, true);
                    ConfigEntry ce = ds.getConfigManager().getConfigEntry();
                    // set failoverTarget to newMasterDN
                    ce.setFailoverTarget(newMasterDN);
                    ce.commit();
                    membersInformed.put(ds.getDirectoryServerDN(), null);
                    someMembersWorked = true;
                } else {
                    // A forced failover visits every member. Members without a profile, or with
                    // only a known profile, are recorded as failures without any connection
                    // attempt. A DSAPIException also updates the cached failover info for that
                    // member.
                    Set<DN> members = FailoverGroups.getAllMembers(groupDN);
                    for (DN dsaDN : members) {
                        BindProfile bp = bpl.getProfile(dsaDN);
                        if (bp == null) {
                            membersInformed.put(dsaDN, new D3MException(
                                            "Unable to connect to DSA", "Bind profile not found", ""));
                            someMembersFailed = true;
                            continue;
                        } else if (!bp.isManaged()) {
                            membersInformed.put(dsaDN, new D3MException(
                                                    "Unable to update DSA", "DSA is not managed", ""));
                            someMembersFailed = true;
                            continue;
                        }

                        try {
                            BriritixDirectorySession m = D3MNonTaskUtil.connectDSA(bp, true);
                            ConfigEntry ce = m.getConfigManager().getConfigEntry();
                            // set failoverMaster to newMasterDN
                            ce.setFailoverMaster(newMasterDN);
                            ce.commit();
                            membersInformed.put(dsaDN, null);
                            someMembersWorked = true;
                        } catch (DSAPIException e) {
                            membersInformed.put(dsaDN, e);
                            someMembersFailed = true;
                            // update failover cache for this group
                            FailoverGroups.processInfoFromDSA(dsaDN, null, null);
                        } catch (D3MException e) {
                            membersInformed.put(dsaDN, e);
                            someMembersFailed = true;
                        }
                    }
                }
            }

            @Override
            public void d3mFGTask() {
                String title = null;
                String infoMsg = null;

                // The title tells "some" from "none" by whether any member succeeded. For example,
                // if X succeeded and Y had no profile, the dialog is titled "Some of the DSAs
                // could not be contacted" and lists Y under not updated and X under updated.
                if (someMembersFailed) {
                    if (!someMembersWorked) {
                        title = "None of the DSAs could be contacted";
                    } else {
                        title = "Some of the DSAs could not be contacted";
                    }
                    infoMsg = "The following DSAs were not updated:" + "\n";
                    for (DN dsaDN : membersInformed.keySet()) {
                        Exception e = membersInformed.get(dsaDN);
                        if (e != null) {
                            infoMsg += "\t\"" + dsaDN + "\" ("
                                    + e.getLocalizedMessage() + ") " + "\n";
                        }
                    }
                    if (someMembersWorked) {
                        infoMsg += "\nThe following DSAs were updated:" + "\n";
                        for (DN dsaDN : membersInformed.keySet()) {
                            Exception e = membersInformed.get(dsaDN);
                            if (e == null) {
                                infoMsg += "\t\"" + dsaDN + "\"" + "\n";
                            }
                        }
                    }
                    
                    infoMsg += failoverDisclaimer;

                    D3MUtil.infoDialog(shell, title, infoMsg);
                } else {
                    title = "Master information updated";
                    // A full success reports a started handover for a normal failover, or a
                    // group-wide master change for a forced one.
                    if (controlledFinal) {
                        infoMsg = "The master DSA \"" + currentMaster
                                + "\" " + "has started initiating failover to \""
                                + newMasterDN + "\"";
                    } else {
                        infoMsg = "All DSAs in the group \"" + groupDN
                                + "\" have been told that the master of "
                                + "the group is now " + "\"" + newMasterDN + "\".";
                    }
                    
                    infoMsg += failoverDisclaimer;
                    D3MUtil.infoDialog(shell, title, infoMsg);
                }
            }
        }.start();
    }

    /**
     * Remove a failover member.
     * 
     * @param groupDN
     *            the failover group.
     * @param memberDN
     *            the member to be removed.
     */
    private void removeFailoverMember(DN groupDN, final DN memberDN) {
        BindProfile bp = null;
    
        // Uses the actual master rather than the probable one, and refuses the removal unless that
        // master is known and has a bind profile. Only the master is asked to remove the member.
        DN currentMaster = FailoverGroups.getActualMaster(groupDN);

        if (currentMaster == null) {
            D3MUtil
                    .errorDialog(
                            shell,
                            "Cannot remove member",
                            "M-Vault Console cannot determine the identity of the master DSA "
                                    + "for this group, so cannot inform it to remove \""
                                    + memberDN + "\"");
            return;
        } else {
            bp = bpl.getProfile(currentMaster);
            if (bp == null) {
                D3MUtil.errorDialog(shell, "Cannot remove member",
                                "M-Vault Console cannot remove the member \"" + memberDN
                                        + "\" from the group because it has "
                                        + "no bind profile for the master (\"" + currentMaster + "\")");
                return;
            }
        }
    
        // final copy for use in the task
        final BindProfile masterBPFinal = bp;
        
        final String taskTitleStr = "Removing \"" + memberDN + "\"";

        new D3MTask(shell, taskTitleStr, taskTitleStr, false, true) {
            @Override
            public void d3mBGTask() throws DSAPIException, D3MException {
                BriritixDirectorySession ds = D3MNonTaskUtil.connectDSA(masterBPFinal, true);
                // The master's failover manager performs the removal. Errors from the connection
                // or the removal are left to D3MTask.
                ds.getConfigManager().getFailoverManager().removeMember(memberDN);
            }

            @Override
            public void d3mFGTask() {
                String infoMsg = "\"" + memberDN + "\" was removed from the group";
                infoMsg += failoverDisclaimer;
                D3MUtil.infoDialog(shell, "Master information updated", infoMsg);
            }
        }.start();
    }
    
    private void saveBindProfileList() {
        try {
            // A save failure is shown and logged but not rethrown, so callers go on to refresh the
            // display anyway.
            bpl.saveConfiguration();
        } catch (IOException e1) {
            D3MUtil.errorDialog(shell, "I/O error", "Failed to save bind profiles");
            logger.warning("Failed to save bind profiles", e1);
        }
    }

    private void saveAndRefresh(boolean resetMonitor, BindProfile bp) {
        // The list is saved before redisplaying, so the other app windows refreshed afterwards see
        // the saved list. resetMonitor decides whether statuses are cleared and a rescan is
        // started.
        saveBindProfileList();
        displayBindProfiles(resetMonitor, bp);
        D3MNonTaskUtil.refreshAllAppWindowsUI();
    }

    /**
     * Stops any scan in progress and starts a new scan of the DSAs,
     * the failover groups and the shadowing agreements.
     */
    private void startScanning() {
        // The stop comes first, which clears scanInProgress; otherwise scanManaged would return at
        // once while an earlier poll was still outstanding.
        stopScanning();
        scanManaged();
        refreshFailoverTable();
        refreshAgreementListView();
    }
    
    private synchronized void stopScanning() {
        // Cancels the outstanding polls and the failover view's scan. Any profile still marked
        // Scanning reverts to Unknown, because its result will no longer arrive.
        if (scanCallback != null) {
            PollDSAs.stopChecks(scanCallback);
            scanCallback = null; 
        }
        
        failoverListComposite.stopScan();
        scanInProgress = false;
        
        for (BindProfile bp : monitorItemMap.keySet()) {
            if (monitorItemMap.get(bp) == DSAStatus.Scanning) {
                setStatus(bp, DSAStatus.Unknown); 
            }
        }
        refreshDsaListBrowser();
    }
    

    private void refreshDsaListBrowser() {
        // Posted to the UI thread because poll callbacks call this. The refresh is skipped once
        // the list has been disposed.
        Display.getDefault().asyncExec(new Runnable () {
            public void run() {
                if (SWTUtil.isWidgetThere(managedListBrowser)) {
                    managedListBrowser.refresh();
                }
            }
        });
    }
    

    private void updateScanLabel() {
        
        // scanInProgress is read when the runnable runs, not when it is posted. lastScanTime
        // therefore records the time the label was drawn after the scan finished.
        Display.getDefault().asyncExec(new Runnable() {

            public void run() {
                if (!scanInProgress) {
                    lastScanTime = new Date();
                }

                // There are four messages, chosen by whether automatic scans are on and whether a
                // scan is running. With automatic scans off, a running scan is described as
                // manual.
                if (userSelectedNumSeconds == 0) {
                    if (!scanInProgress) {
                        setStatusMessage("Automatic scans disabled. Last scan: "
                                + D3MUtil.formatDateForMe(lastScanTime));
                    } else {
                        setStatusMessage("Automatic scans disabled. Manual scan in progress.");
                    }
                } else {
                    if (!scanInProgress) {
                        setStatusMessage("Automatic scans enabled. Last scan: "
                                + D3MUtil.formatDateForMe(lastScanTime));
                    } else {
                        setStatusMessage("Automatic scans enabled. Automatic scan in progress.");
                    }
                }
            }
        });
    }
}
