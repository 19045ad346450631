/*
 * Builds an editor panel for the TLS settings of a configuration entry: three path fields, two
 * numeric spinners, read-only summaries of the support flags and configured cipher suites with
 * dialogs to edit them, and a Set Defaults button. Values start from the ConfigEntry and the
 * session's default cipher suite list, are copied into fields by each widget's listener, and are
 * read back through the getters. Every change goes through notifyListener, which first recomputes
 * whether Set Defaults should be enabled and then tells the optional IChangeListener. For cipher
 * suites, a null or empty list means the server defaults apply, and getDsaCipherSuiteList
 * translates between that form and an explicit list.
 */
package com.briritix.d3m.widgets;

import com.briritix.asn.BitString;
import com.briritix.asn.modules.DSE;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.d3m.dialog.TlsSupportFlagsDialog;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;
import com.briritix.x509gui.dialogs.TlsCipherSuitesDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Attributes editor for TLS object classes entries. The editor
 * is used as part of user interface for configuring the SSL/TLS authentication parameters
 * for the attributes to facilitate the authentication.
 * 
 */
public class TLSAttributesComposite extends Composite {

    protected final static Logger logger = Logger.getLogger();

    /**
     * Current values of the editable fields; each is first copied from the ConfigEntry and then
     * updated by its widget's modify listener, so a value stays null until the entry supplies one
     * or the user edits the widget.
     */
    private String tlsKeyInfoPaths;
    private String tlsDhParamsPath;
    private String tlsRandomSeedPath;
    private Integer sessioncacheTimeout;
    private Integer tlsVerifyDepth;
    /**
     * Flags being edited; null means no flags are configured, and the summary text says so. The
     * flags dialog or the defaults button replaces the whole object.
     */
    private DSE.TLSSupportFlags dsaTlsSupportFlags;
    /**
     * Built once in the constructor with only the rejectSSLv2Hello and enableAllWorkArounds bits
     * set; it is the reference for the defaults comparison and is copied, not shared, when
     * defaults are applied.
     */
    private DSE.TLSSupportFlags defaultTlsSupportFlags;
    /**
     * Explicit cipher suite choice; null or empty means the default list applies. Entries are
     * matched against CIPHER_SUITES by the decimal string of each suite's value.
     */
    private List<String> dsaCipherSuiteList;
    /**
     * Server default suites read from the session; must be non-null because the summary text takes
     * its size.
     */
    private List<String> defaultCipherSuiteList;
    private IChangeListener listener = null;
    /**
     * Kept as a field because enableDisableResetButton sets its enablement after every change.
     */
    private Button defaultsButton;

    /**
     * Comparison method which considers two lists of strings identical if they
     * have the exact string values in any order.
     * 
     * @param list1
     *            list to compare
     * @param list2
     *            list to compare
     * @return true if the lists are identical, false otherwise
     */
    private static boolean listsEqual(List<String> list1, List<String> list2) {
        // Same reference, which includes both being null.
        if (list1 == list2)
            return true;

        // A null list counts as equal to an empty one, so (null, []) is true but (null, [A]) is
        // false.
        if (list1 == null) {
            if (list2 == null || list2.size() == 0)
                return true;
            else
                return false;
        }

        if (list2 == null) {
            if (list1 != null && list1.size() == 0)
                return true;
            else
                return false;
        }

        // Set comparison: order and repeats are ignored, so [A, A, B] equals [B, A].
        return list1.containsAll(list2) && list2.containsAll(list1);
    }

    /**
     * Constructor
     * 
     * @param parent
     *            to compose on
     * @param style
     * @param configEntry
     *            entry supplying the initial attribute values
     */
    public TLSAttributesComposite(Composite parent, int style,
            final ConfigEntry configEntry) {
        super(parent, style);
        setLayout(new GridLayout());
        // Needs a bound directory session; a NotBoundException is turned into the exception
        // logger.unexpected returns, and construction stops.
        try {
            defaultCipherSuiteList = configEntry.getBriritixDirectorySession()
                    .getTlsDefaultCipherSuites();
        } catch (NotBoundException e) {
            throw logger.unexpected(e);
        }

        // Bit positions come from each flag's getValue(), so the default object has exactly those
        // two bits set.
        BitString defaultTLSFlags = new BitString();
        defaultTLSFlags.setBit(CryptoUtils.TLS_SUPPORT_FLAGS.rejectSSLv2Hello.getValue(),
                true);
        defaultTLSFlags.setBit(CryptoUtils.TLS_SUPPORT_FLAGS.enableAllWorkArounds
                .getValue(), true);
        defaultTlsSupportFlags = new DSE.TLSSupportFlags(defaultTLSFlags);
        Composite dsaComposite = new Composite(this, SWT.NONE);
        dsaComposite.setLayout(new GridLayout(2, false));
        dsaComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final Text tlsKeyInfoPathsText = Widgets.createPair(
                dsaComposite, true, "TLS Key Info Paths", "");
        tlsKeyInfoPathsText
                .setToolTipText("folder (filesystem directory), relative to the server's folder, containing files which represent the server's key information and certificates");
        // Initial values are set before the modify listener is attached, so loading the entry
        // neither notifies the listener nor runs the enablement check; the assignment inside
        // setText keeps the field in step with the widget.
        if (configEntry.getTlsKeyInfoPaths() != null)
            tlsKeyInfoPathsText.setText(tlsKeyInfoPaths = configEntry
                    .getTlsKeyInfoPaths());
        tlsKeyInfoPathsText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                tlsKeyInfoPaths = tlsKeyInfoPathsText.getText();
                notifyListener();
            }
        });

        final Text tlsDhParamsText = Widgets
                .createPair(dsaComposite, true,
                        "DH parameters Path",
                        "");
        tlsDhParamsText
                .setToolTipText("The name of the file which contains the generated Diffie-Hellman parameters for DHE/ADH use"
                        + "(could be a path relative to the"
                        + "dsa's directory or an abosulte path on the filesystem). You should only configure this path if a cipher suite beginning with DH is configured");
        if (configEntry.getTlsDHParamsPath() != null)
            tlsDhParamsText.setText(tlsDhParamsPath = configEntry
                    .getTlsDHParamsPath());

        tlsDhParamsText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                tlsDhParamsPath = tlsDhParamsText.getText();
                notifyListener();
            }
        });

        final Text tlsRandomSeedPathText = Widgets.createPair(
                dsaComposite, true, "Random seed path", "");
        tlsRandomSeedPathText
                .setToolTipText("The name of the file which contains the input for the random number generator"
                        + "(could be a path relative to the"
                        + "dsa's directory or an abosulte path on the filesystem). Configuring a random seed path only takes effect when the Directory Server next restarts");
        if (configEntry.getTlsRandomSeedPath() != null)
            tlsRandomSeedPathText.setText(tlsRandomSeedPath = configEntry
                    .getTlsRandomSeedPath());
        tlsRandomSeedPathText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                tlsRandomSeedPath = tlsRandomSeedPathText.getText();
                notifyListener();
            }
        });

        final Spinner sessioncacheTimeoutSpinner = Widgets.createSpinner(
                dsaComposite, "Session Cache Timeout", 0, 3600, 10, 300);
        sessioncacheTimeoutSpinner
                .setToolTipText("Session cache timeout in seconds(how long TLS session information is held in the session cache against the possibility of session resumption by the same client)");
        // The field takes the entry's value even when null; the spinner then keeps the selection
        // it was created with, while the field stays null until the user edits it.
        sessioncacheTimeout = configEntry.getTlsSessionCacheTimeout();
        if (sessioncacheTimeout != null)
            sessioncacheTimeoutSpinner.setSelection(sessioncacheTimeout);
        sessioncacheTimeoutSpinner.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // If the spinner text cannot be parsed, the previous value is kept, but the
                // listener is still notified.
                try {
                    sessioncacheTimeout = Integer
                            .valueOf(sessioncacheTimeoutSpinner.getText());
                } catch (NumberFormatException ex) {
                    // user input can't be parsed to int
                }
                notifyListener();
            }
        });

        final Spinner tlsVerifyDepthSpinner = Widgets.createSpinner(
                dsaComposite, "Client Authentication Verify Depth", 0,
                20, 1, 5);
        tlsVerifyDepthSpinner
                .setToolTipText("permitted maximum length of chain to verify when presented with a certificate chain");
        tlsVerifyDepth = configEntry.getTlsVerifyDepth();

        if (tlsVerifyDepth != null)
            tlsVerifyDepthSpinner.setSelection(tlsVerifyDepth);
        tlsVerifyDepthSpinner.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                try {
                    tlsVerifyDepth = Integer.valueOf(tlsVerifyDepthSpinner
                            .getText());
                } catch (NumberFormatException ex) {
                    // user input can't be parsed to int
                }
                notifyListener();
            }
        });

        Composite dsaEditComposite = new Composite(dsaComposite,
                SWT.NONE);
        SWTUtil.setGridLayout(dsaEditComposite, 3);
        dsaEditComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                true, false, 2, 1));

        // May be null; setTlsSupportFlagsText shows that as no flags configured.
        dsaTlsSupportFlags = configEntry.getTlsSupportFlags();
        new VLabel(dsaEditComposite, SWT.NONE)
                .setText("TLS Support Flags");
        final Text tlsSupportFlagsText = new Text(dsaEditComposite,
                SWT.READ_ONLY | SWT.BORDER);
        tlsSupportFlagsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        setTlsSupportFlagsText(tlsSupportFlagsText);
        Button flagsEditButton = new Button(dsaEditComposite, SWT.PUSH);
        flagsEditButton.setText("Edit...");
        flagsEditButton
                .setToolTipText("configure certain aspects of the TLS protocol support");
        flagsEditButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The dialog starts from the current flags; any close other than CANCEL replaces
                // them with the dialog's result and refreshes the summary.
                TlsSupportFlagsDialog tlsDialog = new TlsSupportFlagsDialog(
                        getShell(), dsaTlsSupportFlags);
                if (tlsDialog.open() != Window.CANCEL) {
                    dsaTlsSupportFlags = tlsDialog.getDsaTlsSupportFlags();
                    setTlsSupportFlagsText(tlsSupportFlagsText);
                    notifyListener();
                }
            }
        });

        dsaCipherSuiteList = configEntry.getTlsConfiguredCipherSuites();
        new VLabel(dsaEditComposite, SWT.NONE)
                .setText("TLS Configured Cipher Suites");
        final Text tlsCipherSuitesTxt = new Text(dsaEditComposite,
                SWT.READ_ONLY | SWT.BORDER);
        tlsCipherSuitesTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        setTlsConfiguredCsText(tlsCipherSuitesTxt);
        Button cipherEditBtn = new Button(dsaEditComposite, SWT.PUSH);
        cipherEditBtn.setText("Edit...");
        cipherEditBtn.setToolTipText("configure the "
                + "cipher suites to be offered"
                + " for which suitable keys are present");
        cipherEditBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Available suites are fetched from the session on each button press, and the
                // dialog is seeded with the effective list, which is the defaults when nothing is
                // configured.
                ArrayList<String> availableCipherSuites = new ArrayList<String>(configEntry
                        .getBriritixDirectorySession().getTlsAvailableCipherSuites());
                TlsCipherSuitesDialog tlsDialog = new TlsCipherSuitesDialog(
                        getShell(), 
                        getDsaCipherSuiteList(false), availableCipherSuites);

                if (tlsDialog.open() != Window.CANCEL) {
                    // Keeps the use-defaults form where possible: with no configured list and
                    // defaults [A, B], choosing [B, A] leaves dsaCipherSuiteList null, while
                    // choosing [A] stores [A]. Once a list is configured, any result is stored,
                    // even one equal to the defaults.
                    List<String> newCipherSuites = tlsDialog
                            .getDsaCipherSuiteList();
                    // to check whether newCipherSuites should be null or
                    // defaultCipherSuites
                    // 1. dsaCipherSuiteList is empty so newCipherSuites
                    // should be null
                    // 2. dsaCipherSuiteList is not empty it should have
                    // newCipherSuites
                    if ((dsaCipherSuiteList == null || dsaCipherSuiteList
                            .size() == 0)
                            && listsEqual(defaultCipherSuiteList,
                                    newCipherSuites)) {
                        // defaultcipherSuite list no need to update
                        // do nothing
                    } else {
                        dsaCipherSuiteList = tlsDialog.getDsaCipherSuiteList();
                    }
                    // The summary is refreshed and the listener notified even when the stored list
                    // did not change.
                    setTlsConfiguredCsText(tlsCipherSuitesTxt);
                    notifyListener();
                }
            }
        });

        // The empty label fills the first column of the two-column grid so the button lands in the
        // second.
        new VLabel(dsaComposite, SWT.NONE);
        defaultsButton = new Button(dsaComposite,
                SWT.PUSH);
        defaultsButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false,
                false));
        defaultsButton.setText("Set Defaults");
        defaultsButton
                .setToolTipText("Set default values for the attributes");
        defaultsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // set default values
                tlsKeyInfoPathsText.setText("ssl");
                // The text updates in this handler reach the fields through the modify listeners
                // above. The values written are the same ones enableDisableResetButton compares
                // against, with the DH path left blank.
                tlsDhParamsText.setText("");
                tlsRandomSeedPathText.setText("seed.dat");
                sessioncacheTimeoutSpinner.setSelection(300);
                tlsVerifyDepthSpinner.setSelection(5);
                // This creates a new flags object instead of sharing the defaultTlsSupportFlags
                // instance.
                dsaTlsSupportFlags = new DSE.TLSSupportFlags(
                        defaultTlsSupportFlags.getValue());
                setTlsSupportFlagsText(tlsSupportFlagsText);
                // Null rather than a copy of the defaults, so the entry stays in the use-defaults
                // form.
                dsaCipherSuiteList = null;
                setTlsConfiguredCsText(tlsCipherSuitesTxt);
                // notifyListener below recomputes enablement from the fields, so its result
                // decides the final state of the button.
                defaultsButton.setEnabled(false);
                notifyListener();
            }
        });
        
        // Sets the initial enablement from the loaded values, because no listener has fired yet.
        enableDisableResetButton();
    }

    /**
     * Sets the reset button enablement depending upon value of attributes
     */
    private void enableDisableResetButton(){     
    	
      /*
       * Call to method checkEqualsWhenNull is to ensure there is no difference
       * irrespective of both attributes being null.
       */    	
        boolean differsFromDefaults;
        
        // The chain stops at the first difference. Key-info path, seed path, timeout and verify
        // depth are compared to the same defaults the Set Defaults button writes; the DH path
        // differs only when it has non-blank text, so null, empty and all-space values count as
        // default.
        if (!BriritixUtil.checkEqualsWhenNull(tlsKeyInfoPaths, "ssl")){    

        	differsFromDefaults=true;
        } else if (tlsDhParamsPath != null
                && tlsDhParamsPath.trim().length() != 0){
        	
        	differsFromDefaults=true;      
        } else if (!BriritixUtil.checkEqualsWhenNull(tlsRandomSeedPath, "seed.dat")){           
        	
        	differsFromDefaults=true;        	
        } else if (!BriritixUtil.checkEqualsWhenNull(sessioncacheTimeout, 300)){       	
 
        	differsFromDefaults=true;        	
        } else if (!BriritixUtil.checkEqualsWhenNull(tlsVerifyDepth, 5)){
        	
        	differsFromDefaults=true;        	
        } else if (!BriritixUtil.checkEqualsWhenNull(dsaTlsSupportFlags, defaultTlsSupportFlags)){      	
       
        	differsFromDefaults=true;        	
        } else if (dsaCipherSuiteList == null ? false :
                (dsaCipherSuiteList.size() == 0 ? false : true)) {  
        	differsFromDefaults=true;
        } else
        	differsFromDefaults=false;
        defaultsButton.setEnabled(differsFromDefaults);	
    }
    /**
     * Sets the tls configured cipher suite list to composite Text
     * 
     * @param tlsCipherSuitesTxt
     *            text box to which the text is to be set
     */
    private void setTlsConfiguredCsText(Text tlsCipherSuitesTxt) {
        /*
         * Method set number of Tls configured cipher suite text on text box
         * and tool tip is configured cipher suite selected from Tls Cipher
         * Suite dialog. If no cipher suite is configured, the default cipher
         * suites are counted.
         */
        int cipherSuiteNum = defaultCipherSuiteList.size();

        // The count falls back to the default list when nothing is configured; for example, a null
        // configured list with 12 defaults shows "12 Cipher Suites Configured".
        if (dsaCipherSuiteList != null && dsaCipherSuiteList.size() != 0)
            cipherSuiteNum = dsaCipherSuiteList.size();

        tlsCipherSuitesTxt.setText(cipherSuiteNum
                + " Cipher Suites Configured");
        // The tooltip names come from computeCipherSuites, which picks its list by a null test
        // only.
        tlsCipherSuitesTxt
                .setToolTipText("TLS configured cipher suites ("
                        + computeCipherSuites() + ")");
        
    }

    /**
     * Sets the text of the tls support flags to text box
     * 
     * @param dsaTlsSupportFlagsTxt
     *            text box to which the text is to be set
     */
    private void setTlsSupportFlagsText(Text dsaTlsSupportFlagsTxt) {
        // Only null counts as unconfigured; a flags object with no bits set still reads as
        // configured and gets an empty name list in the tooltip.
        String txt = dsaTlsSupportFlags == null ? ("<No TLS Support Flags Configured>")
                : "TLS Support Flags configured";
        dsaTlsSupportFlagsTxt.setText(txt);
        dsaTlsSupportFlagsTxt.setToolTipText("TLS protocol support flags ("
                + computeTlsSupportFlagStr() + ")");
    }

    /**
     * Compute name of each bit that is set in the dsa TLS support flags
     * 
     * @return the tls support flags as a comma separated string
     */
    private String computeTlsSupportFlagStr() {
        String str = new String();
        if (dsaTlsSupportFlags == null)
            return str;
        // Names appear in the enum's declaration order, comma separated, each one included when
        // its bit at index getValue() is set; null flags give an empty string.
        for (CryptoUtils.TLS_SUPPORT_FLAGS flag : CryptoUtils.TLS_SUPPORT_FLAGS.values()) {
            if (dsaTlsSupportFlags.getValue().getBit(flag.getValue())) {
                if (str.length() > 0)
                    str += ", ";
                str += flag.name();
            }
        }

        return str;
    }

    /**
     * Compute full name for each configured cipher suite
     * 
     * @return the cipher suites list
     */
    private String computeCipherSuites() {
        String str = new String();
        List<String> cipherSuites = defaultCipherSuiteList;
        if (dsaCipherSuiteList != null)
            cipherSuites = dsaCipherSuiteList;
        // Scans every known suite in declaration order and adds its name when the chosen list
        // holds the decimal string of its value, so a suite whose value is 5 matches the entry
        // "5"; list entries that match no suite are left out.
        for (CryptoUtils.CIPHER_SUITES suite : CryptoUtils.CIPHER_SUITES.values()) {
            if (cipherSuites.contains(String.valueOf(suite.getValue()))) {
                if (str.length() > 0)
                    str += ", ";
                str += suite.name();
            }
        }

        return str;
    }

    /**
     * 
     * @return the dsaCipherSuiteList
     */
    public List<String> getDsaCipherSuiteList(boolean getList) {
        // getList selects the form: true gives an empty list for use-defaults, false gives the
        // effective list for display. Traces with defaults [A, B]: configured [B, A] gives [] or
        // the configured list; configured [C] gives [C] either way; configured null gives [] or
        // [A, B]. When both lists are null or empty, false returns the configured list itself,
        // which may be null.
        if (listsEqual(dsaCipherSuiteList, defaultCipherSuiteList)) {
            if (getList)
                return new ArrayList<String>();
            else
                return dsaCipherSuiteList;
        }

        if (dsaCipherSuiteList == null ? false : (dsaCipherSuiteList.size() == 0 ? false
                : true))
            return dsaCipherSuiteList;
        if (getList)
            return new ArrayList<String>();
        else
            return defaultCipherSuiteList;
    }

    /**
     * @return the dsaTlsSupportFlags
     */
    public DSE.TLSSupportFlags getSupportFlags() {
        // Returns the held object itself, null when no flags are configured.
        return dsaTlsSupportFlags;
    }

    /**
     * @return the tlsKeyInfoPaths
     */
    public String getTlsKeyInfoPaths() {
        return tlsKeyInfoPaths;
    }

    /**
     * @return the tlsDhParamsPath
     */
    public String getTlsDhParamsPath() {
        return tlsDhParamsPath;
    }

    /**
     * @return the tlsRandomSeedPath
     */
    public String getTlsRandomSeedPath() {
        return tlsRandomSeedPath;
    }

    /**
     * @return the sessioncacheTimeout
     */
    public Integer getSessioncacheTimeout() {
        // Null when the entry had no value and the spinner was never edited.
        return sessioncacheTimeout;
    }

    /**
     * @return the tlsVerifyDepth
     */
    public Integer getTlsVerifyDepth() {
        return tlsVerifyDepth;
    }

    /**
     * Sets a listener to be notified on all updates.
     * 
     * @param listener
     *            to set
     */
    public void setListener(IChangeListener listener) {
        // Only one listener is kept; a later call replaces the earlier one, and null stops
        // notifications.
        this.listener = listener;
    }

    /**
     * Convenience method to notify any registered listener
     */
    private void notifyListener() {
    	// Enablement is refreshed first, so the button already reflects the change when the
    	// listener runs.
    	enableDisableResetButton();
        if (listener != null)
            listener.updateOccurred();
    }

}
