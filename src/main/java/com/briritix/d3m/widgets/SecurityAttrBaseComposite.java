/*
 * Builds a tabbed SWT editor for the certificate and LDAP-server settings of one security section
 * of a directory server's configuration: TLS or X.509 strong authentication, chosen by isThisTls.
 * Subclasses call the create…Tab methods to add the trust-anchor, other-CA and LDAP tabs. Each
 * edit updates the current… fields and is reported through updateUI to the single registered
 * IChangeListener. Certificate paths are held as absolute paths (resolved against dsaDir) while
 * editing and are returned relative by the getters. The other section's LDAP values are
 * snapshotted at construction and in configEntryCommitted, and checkToSetSimilarValuesForOther
 * writes either the current values or that snapshot into the shared ConfigEntry.
 */
package com.briritix.d3m.widgets;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.d3m.D3MUtil;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapigui.x509.CertificateFilesComposite;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class SecurityAttrBaseComposite extends Composite {
   protected static final Logger logger = Logger.getLogger();
   /**
    * Single receiver of change notifications; null until setListener is called, and updateUI then
    * does nothing.
    */
   protected IChangeListener listener = null;
   /**
    * Absolute certificate paths while editing; null means the configuration gave no list, which is
    * kept distinct from an empty list.
    */
   protected List<String> currentTrustAnchors = null;
   protected List<String> currentOtherCerts = null;
   /**
    * Working LDAP values of this section; null means unset, and a port that fails to parse is also
    * stored as null.
    */
   private String currentLDAPHost = null;
   private Integer currentLDAPPort = null;
   private Boolean currentCRLCheck = null;

   protected CertificateFilesComposite trustAnchorsComposite = null;
   protected ConfigEntry configEntry;
   protected File dsaDir;
   protected TabFolder folder;
   /**
    * Pending-change flag that this class only reads and clears; changesCommittedToIdentities
    * resets it.
    */
   protected boolean identityLineHasChanges = false;
   private Text ldapServerText;
   private Combo checkCRLCombo;
   private Text portText;
   private CertificateFilesComposite otherCertsComposite;
   protected static final String ldapHostTT = "Host name of LDAP server (optional)";
   protected static final String ldapPortTT = "Port number for LDAP server";
   protected static final String checkCRLTT =
           "Whether the LDAP server should be used to check Certificate Revocation Lists";
   protected boolean isLocal;
   private NetworkAddress ldapAddrOfDsa;
   private Button sameAsMeButton;
   private Button sameAsOtherSimilarOptionButton;
   /**
    * Snapshot of the other section's LDAP values (X.509 when this is TLS, TLS otherwise), restored
    * into the ConfigEntry whenever the "same values" box is unchecked.
    */
   private String otherLdapHost;
   private Integer otherLdapPort;
   private Boolean otherCheckCrls;
   private final boolean isThisTls;
   /**
    * Held in fields so the same instances can be detached and reattached around programmatic text
    * changes.
    */
   private ModifyListener ldapSrvTxtListener;
   private ModifyListener ldapPortListener;
   private SelectionAdapter crlComboListener;
   protected String originalMechList;
   
   /**
    * Combo entries are added in ordinal order, so a combo index equals the ordinal: index 0 is NO
    * and index 1 is YES.
    */
   protected enum BOOLEAN_OPTIONS {
      NO,YES
   }


   public SecurityAttrBaseComposite(Composite parent, int style, File dsaDir,ConfigEntry configEntry, boolean isLocal, boolean isThisTls) {
         super(parent, style);
         setLayout(new GridLayout(1, false));
         this.isLocal = isLocal;
         // isLocal must be assigned before this call because the warning is driven by it; adding
         // the label before the folder places it above the tabs.
         this.checkAndDisplayWarnIfNotLocal(this, "Not all attributes can be edited since the server is not running on the local system");
         folder = new TabFolder(this, SWT.NONE);
         
         folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
         
         this.configEntry = configEntry;
         this.dsaDir = dsaDir;
         this.isLocal = isLocal;
         this.isThisTls = isThisTls;
         
         // Reads the sibling section from the ConfigEntry: for a TLS editor these are the
         // strong-auth fields, otherwise the TLS fields.
         otherLdapHost = this.isThisTls ? this.configEntry.getDsaStrongAuthLDAPhost() : this.configEntry.getTlsLDAPhost();
         otherLdapPort = this.isThisTls ? this.configEntry.getDsaStrongAuthLDAPport() : this.configEntry.getTlsLDAPport();
         otherCheckCrls = this.isThisTls ? this.configEntry.getDsaStrongAuthCheckCRLs() : this.configEntry.getTlsCheckCRLs();
         
         // Snapshot of the SASL mechanism list, refreshed again after each commit.
         computeOrigSaslMechanism();  
   }   

   protected void createTrustAnchorsTab(List<SSLCertificate> certificates,
         List<String> trustAnchorPaths) {
      TabItem item = new TabItem(folder, SWT.NONE);
      item.setText("Trust Anchors");
      Composite composite = SWTUtil.createCompositeWithScrollBars(folder, 1);
      Composite _composite = new Composite(composite, SWT.NONE);
      _composite.setLayoutData(new GridData(GridData.FILL_BOTH));
      _composite.setLayout(new GridLayout(1, true));

      // The tab shows the parent of the composite returned by the scroll helper, not the returned
      // composite itself.
      item.setControl(composite.getParent());
      Widgets.createLabel(_composite,
            "The list shows certificates that are configured as trust anchors.\n" +
            "Trust anchors derived from the directory server's identity may not be removed.");
      Widgets.createLabel(_composite, "");

      // Relative paths are made absolute against dsaDir for display; a null input leaves the list
      // null rather than empty.
      currentTrustAnchors = null;
      if (trustAnchorPaths != null) {
         currentTrustAnchors = new ArrayList<String>();
         for (String path : trustAnchorPaths) {
            currentTrustAnchors.add(D3MUtil.makeAbsolute(dsaDir, path));
         }
      }
      trustAnchorsComposite = new CertificateFilesComposite(_composite, "info",
            certificates, currentTrustAnchors, configEntry.getBriritixDirectorySession());
      trustAnchorsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
      // Replaces the whole list with the composite's current file list on every change, then
      // notifies the outer listener.
      trustAnchorsComposite.setListener(new IChangeListener() {            
         public void updateOccurred() {
            currentTrustAnchors = trustAnchorsComposite.getFileList();
            updateUI();
         }
      });
   }

   /**
    * Requires both certificate tabs to exist already, because both composites are dereferenced
    * without a null check. It rebuilds both absolute-path lists the same way the create methods
    * do.
    */
   protected void refreshCerts(List<SSLCertificate> certificates,
         List<String> trustAnchorPaths, List<String> otherCertPaths) {
      currentTrustAnchors = null;
      if (trustAnchorPaths != null) {
         currentTrustAnchors = new ArrayList<String>();
         for (String path : trustAnchorPaths) {
            currentTrustAnchors.add(D3MUtil.makeAbsolute(dsaDir, path));
         }
      }
      trustAnchorsComposite.refreshCerts(certificates, currentTrustAnchors);
      
      currentOtherCerts = null;
      if (otherCertPaths != null) {
         currentOtherCerts = new ArrayList<String>();
         for (String path : otherCertPaths) {
            currentOtherCerts.add(D3MUtil.makeAbsolute(dsaDir, path));
         }
      }
      // The other-CA list has no certificate objects of its own, so null is passed for them, as in
      // createOtherCertsTab.
      otherCertsComposite.refreshCerts(null, currentOtherCerts); 
   }

   protected void checkAndDisplayWarnIfNotLocal(Composite _composite, String errorStr){
      if (!isLocal) {
         VLabel localServerLabel = new VLabel(_composite, SWT.WRAP);
         localServerLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
         localServerLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         localServerLabel.setText(errorStr);
      }
   }

   protected void createLdapServerTab(String currentLDAPHost,
         Integer currentLDAPPort, Boolean currentCRLCheck) {
      Composite _composite = Widgets.createTab(folder, "LDAP Server", Widgets.ScrollType.VERTICAL_ONLY);
  
      Widgets.createLabel(_composite,
            "An LDAP server may be used to look up certificates and CRLs during certificate verification.");
      Widgets.createLabel(_composite, "");
      
      // The port field is editable only when a non-empty host is present, the same rule
      // enableDisableLdapControls applies later.
      boolean hasHost = (currentLDAPHost != null && currentLDAPHost.length() != 0); 
      ldapServerText = Widgets.createPair(_composite, true, "LDAP server", currentLDAPHost);
      ldapServerText.setToolTipText(ldapHostTT);
      this.currentLDAPHost = currentLDAPHost;

      // When no port is configured, 389 is displayed but currentLDAPPort stays null until the user
      // edits the field.
      int port = 389;
      if (currentLDAPPort != null) {
          port = currentLDAPPort;
      } 
      
      portText = Widgets.createPair(_composite, true, "LDAP port",
              String.valueOf(port));
      portText.addVerifyListener(new DecimalVerifyListener(1, 65535));
      portText.setToolTipText(ldapPortTT);
      portText.setEnabled(hasHost);
      this.currentLDAPPort = currentLDAPPort;
      
      boolean chkCrl = false;
      if (currentCRLCheck != null) {
         chkCrl = currentCRLCheck;
      }
      checkCRLCombo = Widgets.createCombo(_composite,
            "Check CRLs");
      for (BOOLEAN_OPTIONS value : BOOLEAN_OPTIONS.values()) {
         checkCRLCombo.add(value.name());
      }
      // A null CRL setting is shown as NO, but the field keeps null until the combo selection
      // changes.
      checkCRLCombo.select(chkCrl?BOOLEAN_OPTIONS.YES.ordinal():BOOLEAN_OPTIONS.NO.ordinal());
      checkCRLCombo.setToolTipText(checkCRLTT);
      this.currentCRLCheck = currentCRLCheck;
      
      ldapSrvTxtListener = new ModifyListener() {
         
         // Keeps the host field, the port enablement and the mirrored sibling values in step on
         // every keystroke.
         public void modifyText(ModifyEvent e) {
            enableDisableLdapControls();
            checkToSetSimilarValuesForOther();
            updateUI();
         }
      };
      ldapServerText.addModifyListener(ldapSrvTxtListener);
   
      ldapPortListener = new ModifyListener() {   
         public void modifyText(ModifyEvent e) {
            String txt = portText.getText();
            // An empty field clears the port to null with no error marking. For example, "70000"
            // parses, fails the 1..65535 check, jumps to the catch block, turns the field red and
            // also leaves the port null.
            if (txt.length() == 0) {
               SecurityAttrBaseComposite.this.currentLDAPPort = null;
            }
            else {
               try {
                  SecurityAttrBaseComposite.this.currentLDAPPort = new Integer(txt);
                  if (SecurityAttrBaseComposite.this.currentLDAPPort < 1 || SecurityAttrBaseComposite.this.currentLDAPPort > 65535) {
                     throw new NumberFormatException();
                  }
                  portText.setBackground(null);
                  portText.setToolTipText(ldapPortTT);
               } 
               catch (NumberFormatException e2) {
                  portText.setBackground(SWTUtil.colorFieldError);
                  portText.setToolTipText("Value must be in range 1..65535");
                  SecurityAttrBaseComposite.this.currentLDAPPort = null;
               }              
            }
            checkToSetSimilarValuesForOther();
            updateUI();
         }  
      };
      portText.addModifyListener(ldapPortListener);
      
      crlComboListener = new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {    
            // Any index other than 0 (NO) counts as true.
            SecurityAttrBaseComposite.this.currentCRLCheck = Boolean.valueOf(checkCRLCombo.getSelectionIndex() != 0);
            checkToSetSimilarValuesForOther();
            updateUI();
         }
      };
      checkCRLCombo.addSelectionListener(crlComboListener);
      
      Composite bottomComposite= new Composite(_composite, SWT.NONE);
      SWTUtil.setGridLayout(bottomComposite, 2);
      bottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
      
      // These buttons must be created after the current host and port fields are set, because
      // their initial check state is computed from them.
      createLdapServerSameAsMeButton(bottomComposite);
      createLdapServerSimilarisingButton(bottomComposite);
      

   }

   private void createLdapServerSameAsMeButton(Composite bottomComposite) {
      // Takes the first LDAP or LDAPS address of this directory server; if none exists the "same
      // as me" button is disabled.
      List<NetworkAddress> dsaAddrs =  configEntry.getPA().getNetworkAddresses();
      ldapAddrOfDsa = null;
      for (NetworkAddress addr: dsaAddrs) {
         if (addr.getType() == NetworkAddress.Type.LDAP || addr.getType() == NetworkAddress.Type.LDAPS) {
            ldapAddrOfDsa = addr;
            break;
         }
      }
   
      sameAsMeButton = Widgets.createCheckButton(bottomComposite,
            "Use this directory server's LDAP address", isCurrentLdapHostPortSameAsMe());
      sameAsMeButton
            .setToolTipText("Set the LDAP server's hostname and port to point to this directory server");
      // While the box is checked, host and port are read-only so they cannot drift from the
      // server's own address.
      this.ldapServerText.setEditable(!sameAsMeButton.getSelection());
      this.portText.setEditable(!sameAsMeButton.getSelection());
      this.sameAsMeButton.setEnabled(ldapAddrOfDsa != null);
   
      sameAsMeButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            ldapServerText.setEditable(!sameAsMeButton.getSelection());
            portText.setEditable(!sameAsMeButton.getSelection());
            // Unchecking only restores editability; the old host and port are not restored.
            if (sameAsMeButton.getSelection() && !isCurrentLdapHostPortSameAsMe()) {
               // The modify listeners are detached so each setText does not trigger its own parse,
               // mirror and notify cycle. The steps below then run once, and the listeners are
               // reattached.
               addRemoveLdapServerListeners(false);
               if (ldapAddrOfDsa != null) {
                  if (ldapAddrOfDsa.getHost() != null) {
                     ldapServerText.setText(ldapAddrOfDsa.getHost());
                     currentLDAPHost = ldapAddrOfDsa.getHost();
                  }
                  // A port of -1 is treated as absent, so the displayed port is left unchanged.
                  if (ldapAddrOfDsa.getPort() != -1) {
                     portText.setText(String.valueOf(ldapAddrOfDsa.getPort()));
                     currentLDAPPort = ldapAddrOfDsa.getPort();
                  }
               }
               enableDisableLdapControls();
               checkToSetSimilarValuesForOther();
               updateUI();
               addRemoveLdapServerListeners(true);
            }
         }
      });
   }
   
   private void createLdapServerSimilarisingButton(Composite bottomComposite) {
      sameAsOtherSimilarOptionButton = Widgets.createCheckButton(bottomComposite,
            "Use same values for X.509 and TLS", areCurrentLdapValuesSameAsOtherX509OrTls());
      sameAsOtherSimilarOptionButton.setToolTipText(
            "Use similar LDAP Server settings for X.509 as well as TLS");
      sameAsOtherSimilarOptionButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            checkToSetSimilarValuesForOther();
            updateUI();
         }
      });
   }
   
   /**
    * When the box is checked, this section's current host, port and CRL values are written into
    * the sibling section's ConfigEntry fields; when unchecked, the snapshot taken at construction
    * or last commit is written back. It runs after every LDAP edit, so the sibling's config fields
    * track this editor while the box stays checked.
    */
   private void checkToSetSimilarValuesForOther() {
      boolean isChecked = sameAsOtherSimilarOptionButton.getSelection();
      if (isThisTls) {
         configEntry.setDsaStrongAuthLDAPhost(isChecked ? currentLDAPHost : otherLdapHost);
         configEntry.setDsaStrongAuthLDAPport(isChecked ? currentLDAPPort : otherLdapPort);
         configEntry.setDsaStrongAuthCheckCRLs(isChecked ? currentCRLCheck : otherCheckCrls);
      }
      else {
         configEntry.setTlsLDAPhost(isChecked ? currentLDAPHost : otherLdapHost);
         configEntry.setTlsLDAPport(isChecked ? currentLDAPPort : otherLdapPort);
         configEntry.setTlsCheckCRLs(isChecked ? currentCRLCheck : otherCheckCrls);

      }     
   }

   private void addRemoveLdapServerListeners(boolean add) {
      if(add) {
         ldapServerText.addModifyListener(ldapSrvTxtListener);
         portText.addModifyListener(ldapPortListener);
         checkCRLCombo.addSelectionListener(crlComboListener);
      }
      else {
         ldapServerText.removeModifyListener(ldapSrvTxtListener);
         portText.removeModifyListener(ldapPortListener);
         checkCRLCombo.removeSelectionListener(crlComboListener);
      }
      
   }

   /**
    * Null-tolerant comparison with the server's own LDAP address. For example, with address h:389
    * and current values h and 389 the result is true; a server port of -1 compares against an
    * Integer of -1.
    */
   private boolean isCurrentLdapHostPortSameAsMe() {
      
      return (ldapAddrOfDsa != null && 
            BriritixUtil.checkEqualsWhenNull(currentLDAPHost, ldapAddrOfDsa.getHost()) &&
            BriritixUtil.checkEqualsWhenNull(currentLDAPPort, new Integer(ldapAddrOfDsa.getPort())));
   }
   
   /**
    * Decides the initial state of the "same values" box: all three values must match the sibling
    * snapshot, with null equal to null.
    */
   private boolean areCurrentLdapValuesSameAsOtherX509OrTls() {
      return (BriritixUtil.checkEqualsWhenNull(currentLDAPHost, otherLdapHost) &&
               BriritixUtil.checkEqualsWhenNull(currentLDAPPort, otherLdapPort) &&
               BriritixUtil.checkEqualsWhenNull(currentCRLCheck,otherCheckCrls)); 
   }

   protected void createOtherCertsTab(List<String> otherCertPaths) {
      TabItem item = new TabItem(folder, SWT.NONE);
      item.setText("Other CA Certificates");
      Composite composite = SWTUtil.createCompositeWithScrollBars(folder, 1);
      Composite _composite = new Composite(composite, SWT.NONE);
      _composite.setLayoutData(new GridData(GridData.FILL_BOTH));
  
      item.setControl(composite.getParent());
      _composite.setLayout(new GridLayout(1, true));
      Widgets.createLabel(_composite,
            "The list shows certificates that may be used during certificate verification.");
      Widgets.createLabel(_composite, "");

      // Same path conversion as the trust-anchor tab; null input keeps the list null.
      currentOtherCerts = null;
      if (otherCertPaths != null) {
         currentOtherCerts = new ArrayList<String>();
         for (String path : otherCertPaths) {
            currentOtherCerts.add(D3MUtil.makeAbsolute(dsaDir, path));
         }
      }

      otherCertsComposite = new CertificateFilesComposite(_composite, "info",
            null, currentOtherCerts, configEntry.getBriritixDirectorySession());
      otherCertsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
      otherCertsComposite.setListener(new IChangeListener() {
         public void updateOccurred() {
            currentOtherCerts = otherCertsComposite.getFileList();
            updateUI();
         }
      });
   }
   
   protected void updateUI() {
      if (listener != null) listener.updateOccurred();
   }
   
   /**
    * For each supported key type, builds <TLS dir>/<lowercased type name>.p12 and compares it by
    * File.equals with the reader's file. That compares path names, so equal files written
    * differently do not match.
    */
   protected boolean isX509IdentityAlsoTlsIdentity(PKCS12Reader p12) {
      if (p12 == null) {
         return false; 
      }
      File dsaP12file = new File(p12.getFilename());
      for (CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES type : CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
         File tlsidentity = new File(getTlsDir(configEntry.getTlsKeyInfoPaths()),type.name().toLowerCase() + ".p12");
         if (tlsidentity.equals(dsaP12file)) {
            return true;
         }
      }
      return false;
   }

   public boolean isTlsIdentityAlsoX509Identity(
         CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES key) {
      // The mirror of the check above for one key type: the configured strong-auth p12 path, made
      // absolute against dsaDir, is compared with that type's TLS p12 path.
      File tlsIdentity = new File(getTlsDir(configEntry.getTlsKeyInfoPaths()),key.name().toLowerCase() + ".p12");
      String dsaP12 = configEntry.getDsaStrongAuthP12file();
      if (dsaP12 != null) {
         File dsaP12File = new File(D3MUtil.makeAbsolute(dsaDir, dsaP12));
         if (dsaP12File.equals(tlsIdentity)) {
            return true;
         }
      }
      return false;
   }

   public void setListener(IChangeListener changeListener) {
      listener = changeListener;
   }
   
   public String getLdapHost() {
      return currentLDAPHost;
   }

   public Integer getLdapPort() {
      return currentLDAPPort;
   }

   public Boolean getCheckCRLs() {
      return currentCRLCheck;
   }
   
   public List<String> getTrustAnchors() {
      // Converts the absolute editing paths back to paths relative to dsaDir for storing in the
      // configuration.
      return D3MUtil.getRelativePaths(dsaDir, currentTrustAnchors);
   }
   
   public List<String> getOtherCerts() {
      return D3MUtil.getRelativePaths(dsaDir, currentOtherCerts);
   }
   
   public static boolean isDifferentP12(PKCS12Reader origP12,
         String origPasswd, PKCS12Reader newP12, String newPasswd) {
      // A password difference counts as a change before any file is looked at. With equal
      // passwords, both readers null means no change and exactly one null means a change;
      // otherwise only the file names are compared.
      if (! BriritixUtil.checkEqualsWhenNull(origPasswd, newPasswd)) return true;
      if (origP12 == null && newP12 == null) return false;
      if (origP12 != null && newP12 == null) return true;
      if (newP12 != null && origP12 == null) return true;
      File f1 = new File(origP12.getFilename());
      File f2 = null;
      if (newP12 != null) {
         f2 = new File(newP12.getFilename());
      }
      if (f1.equals(f2)) return false;
      return true;
   }

   public boolean identityLineHasChanges() {
      return identityLineHasChanges;
   }

   public void changesCommittedToIdentities() {
      identityLineHasChanges = false;
   }

   /**
    * Call this after the ConfigEntry has been saved, so the sibling snapshot and the SASL list
    * reflect the stored values and a later uncheck restores those.
    */
   public void configEntryCommitted() {
      otherLdapHost = this.isThisTls ? configEntry.getDsaStrongAuthLDAPhost() : configEntry.getTlsLDAPhost();
      otherLdapPort = this.isThisTls ? configEntry.getDsaStrongAuthLDAPport() : configEntry.getTlsLDAPport();
      otherCheckCrls = this.isThisTls ? configEntry.getDsaStrongAuthCheckCRLs() : configEntry.getTlsCheckCRLs();
      
      computeOrigSaslMechanism();   
   }
   
   /**
    * The argument disables the edit options; for a server that is not local they stay disabled
    * whatever the argument.
    */
   public void enableDisableCertificateControls(boolean enabled) {
      // The value passed on is true whenever the server is not local, and otherwise equals the
      // argument.
      trustAnchorsComposite.enableDisableEditOptions(!isLocal || enabled);
      otherCertsComposite.enableDisableEditOptions(!isLocal || enabled);
   }

   /**
    * Inverted flag: passing true disables every LDAP control and passing false enables them. The
    * "same as me" button also needs a found LDAP address.
    */
   public void enableDisableLdapServerControls(boolean enabled) {
      sameAsMeButton.setEnabled(!enabled && ldapAddrOfDsa != null);
      sameAsOtherSimilarOptionButton.setEnabled(!enabled);
      ldapServerText.setEnabled(!enabled);
      portText.setEnabled(!enabled);
      checkCRLCombo.setEnabled(!enabled);

      if (!enabled) {
         // After enabling, the port field is narrowed again to the has-host rule.
         enableDisableLdapControls();
      }
   }
   
   private void enableDisableLdapControls() {
      // Reads the host from the text field as a side effect, so callers rely on this to keep
      // currentLDAPHost in sync.
      currentLDAPHost = ldapServerText.getText();
      boolean hasHost = true;
      if (currentLDAPHost == null || currentLDAPHost.length() == 0) {
         hasHost = false;
      }
      portText.setEnabled(hasHost);
      // The CRL combo is enabled regardless of whether a host is set.
      checkCRLCombo.setEnabled(true);
   }
  
   public File getTlsDir(String keyInfoPaths) {
      // Blank or null key-info paths fall back to a directory named "ssl"; either name is resolved
      // against dsaDir.
      String dirName = BriritixUtil.hasNonWhiteSpaceContents(keyInfoPaths) ? keyInfoPaths : "ssl"; 
      return new File(dsaDir, dirName);
   }

   protected static SSLCertificate getTrustAnchor(PKCS12Reader reader) {
      if (reader == null) {
         return null;
      }
      // Returns null for a null reader instead of failing.
      return reader.getTrustAnchor();
   }
   
   protected void computeOrigSaslMechanism() {
      this.originalMechList = this.configEntry.getSASLAvailableMechanisms();
      // A missing mechanism list is normalized to the empty string, so the snapshot is never null.
      if (this.originalMechList == null) {
         this.originalMechList = "";
      }
   }
}
