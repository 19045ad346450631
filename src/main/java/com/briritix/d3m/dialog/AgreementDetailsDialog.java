/*
 * Builds a resizable dialog about one shadow agreement, given as an AgreementTuple holding the
 * supplier DN and the consumer DN. createDialogArea first writes the area name and per-DSA rows
 * into a scrollable two-column grid. It then fetches the supplier, consumer and combined status
 * once into fields, and the tab builders read those fields, so they must be set before the tabs
 * are made. Each tab body comes from showAgreementParameters, and the initial tab is selected only
 * after all three exist. The supplier and consumer tabs also get a button that passes the bind
 * profile and the agreement's peer and prefix to D3MNonTaskUtil.manageDSA, then closes the dialog.
 */
package com.briritix.d3m.dialog;

import com.briritix.d3m.D3MNonTaskUtil;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.shadowing.AccumulatedShadowInfo;
import com.briritix.d3m.shadowing.AgreementStatus;
import com.briritix.d3m.shadowing.OneLineAgreementStatus;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.AgreementTuple;
import com.briritix.dsapi.config.ShadowAgreement;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.swt.SWTUtil;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Displays a dialogue box with three tabs (Summary, Supplier, Consumer), containing
 * information about one shadow agreement, in each server involved in the agreement.
 * 
 * You can choose which of these panels shows first.
 */
public class AgreementDetailsDialog extends Dialog
  {
  /**
   * Picks which tab is selected when the dialog opens; the constructor requires one, so there is
   * no default.
   */
  public enum TAB_TYPE { SUMMARY, SUPPLIER, CONSUMER };
  
  // ---------------------------------------------------------------------------------------
  // Members and constructor
  // ---------------------------------------------------------------------------------------

  private static final Logger logger = Logger.getLogger();
  
  /**
   * Both arguments are required: a null tuple or tabType throws NullPointerException here, instead
   * of failing later inside createDialogArea.
   */
  public AgreementDetailsDialog(Shell parent, AgreementTuple tuple, TAB_TYPE tabType)
    {
    super(parent);
    
    if (tuple == null) throw new NullPointerException("tuple may not be null");
    if (tabType == null) throw new NullPointerException("tabType may not be null");
    
    this.tuple = tuple;
    this.tabType = tabType;
    
    // Adds SWT.RESIZE to the inherited style so the user can enlarge the window; the scrollable
    // content area handles the case where it is still too small.
    setShellStyle(getShellStyle() | SWT.RESIZE);
    }

  private AgreementTuple tuple = null;
  private TAB_TYPE tabType = null;

  protected TabFolder folder = null;
  
  private TabItem summaryTab = null;
  private TabItem supplierTab = null;
  private TabItem consumerTab = null;
  
  /**
   * These are null until createDialogArea fills them, and every tab builder reads them, so the
   * tabs must not be created any earlier.
   */
  OneLineAgreementStatus supplierStatus = null;
  OneLineAgreementStatus consumerStatus = null;
  OneLineAgreementStatus summaryStatus = null;
  
  /**
   * Taken from the status objects and reused as the tab images.
   */
  Image summaryIcon = null;
  Image supplierIcon = null;
  Image consumerIcon = null;
  

  @Override
  protected void configureShell(Shell shell)
    {
    super.configureShell(shell);

    shell.setText("Shadow Agreement Details");
    }

  // ---------------------------------------------------------------------------------------
  // Helper methods
  // ---------------------------------------------------------------------------------------

  static final String noInfo = "<No information available>";
  /**
   * Shown in both the error field and the error-time field when an agreement exists but has no
   * pending error.
   */
  static final String noErrorSinceUpdate = "<No error since last successful update>";
  
  /**
   * Adds two or three label/value rows for one DSA. The failover-group row appears only when the
   * DSA belongs to a group, and in that case the DSA row is labelled as the master. A missing
   * representing DN or bind profile name shows noInfo instead of failing.
   */
  private void displayInfo(Composite composite, DN dsaDN)
    {

    // Failover group DN
    DN failoverGroupDN = AccumulatedShadowInfo.getGroupOfDSA(dsaDN);
    if (failoverGroupDN != null)
      {
      Widgets.createPair(composite, false, "Failover Group DN :", failoverGroupDN.toString());
      }
    
    // DSA DN
    DN dsaRepresentingDN = AccumulatedShadowInfo.getRepresentingDN(dsaDN);
    String name = dsaRepresentingDN == null ? noInfo : dsaRepresentingDN.toString();
    // For example, a DSA in a failover group gives "Master DSA DN :", and one outside a group
    // gives "DSA DN :".
    String descr = (failoverGroupDN != null ? "Master " : "") + "DSA DN :";
    Widgets.createPair(composite, false, descr, name);

    // Bind profile of DSA
    String bindProfileName = AccumulatedShadowInfo.getBindProfileName(dsaDN);
    name = bindProfileName == null ? noInfo : bindProfileName;
    Widgets.createPair(composite, false, "Bind profile of DSA :", name);
    }
  
  // ---------------------------------------------------------------------------------------
  // Dialog creation
  // ---------------------------------------------------------------------------------------

  @Override
  protected Control createDialogArea(Composite parent)
    {
    Composite composite = (Composite)super.createDialogArea(parent);
    
    // The content goes into a composite with scrollbars, so that a dialog
    // too large for the screen can still be viewed.
    //
    composite = SWTUtil.createCompositeWithScrollBars(composite, 1);

    // Two columns match the label/value pairs that Widgets.createPair produces.
    composite.setLayout(new GridLayout(2, false));

    //
    // 1/ Area name
    //
    
    Widgets.createLabel(composite, "");
    // The "" + concatenation turns a null area name into the text "null" instead of throwing.
    Widgets.createPair(composite, false, "Shadow area :", "" + tuple.getAreaName());

    //
    // 2. DSA-specific information
    //
    
    Widgets.createGroupLabel(composite, "Supplier");
    DN supplierDN = tuple.getSupplierDN();
    displayInfo(composite, supplierDN);
    
    Widgets.createGroupLabel(composite, "Consumer");
    DN consumerDN = tuple.getConsumerDN();
    displayInfo(composite, consumerDN);
    
    //
    // 3. A row for spacing
    //
    
    Widgets.createLabel(composite, "");
    
    //
    // 4. The tab folder
    //
    
    folder = new TabFolder(composite, SWT.NONE);
    // The folder spans both grid columns and takes up any spare space in both directions.
    folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    
    //
    // Lots of data is needed, we use this repeatedly
    //
    
    supplierStatus = AccumulatedShadowInfo.getSupplierStatusSummary(tuple);
    // Each status is computed once here, because the icons below and all three tab builders read
    // these fields.
    consumerStatus = AccumulatedShadowInfo.getConsumerStatusSummary(tuple);
    summaryStatus = new OneLineAgreementStatus(tuple);
    
    summaryIcon = summaryStatus.getIcon();
    supplierIcon = supplierStatus.getIcon();
    consumerIcon = consumerStatus.getIcon();
    
    // The order of these calls fixes the tab order: Summary, Supplier, Consumer. createSummaryTab
    // sets summaryTab itself, while the server tabs are returned and stored here.
    createSummaryTab();
    supplierTab = createServerTab(true);
    consumerTab = createServerTab(false);
    
    //
    // Tab selection is done in a separate second step
    //
    
    switch (tabType)
      {
      case SUMMARY:
        folder.setSelection(summaryTab);
        break;
        
      case SUPPLIER:
        folder.setSelection(supplierTab);
        break;
        
      case CONSUMER:
        folder.setSelection(consumerTab);
        break;
      }
    
    // Returns the scrolled inner composite rather than the one built by the superclass.
    return composite;
    }
  
  // ---------------------------------------------------------------------------------------
  // Common helper method for creating the contents of the various tabs
  // ---------------------------------------------------------------------------------------

  private void showAgreementParameters(Composite composite, String statusHeadline,
    String pendingErrorMessage, Date pendingErrorTime, ShadowAgreement agreement)
    {
    // Writes a headline and then the error, error time, last update, update mode, optional
    // interval and ID/version rows. A null agreement turns every row into noInfo, and the interval
    // row is left out.
    Widgets.createLabel(composite, statusHeadline);
    
    boolean hasAgreement = agreement != null;
    
    //
    // Current error
    //
    
    String error = noInfo;
    String errorTime = noInfo;
    
    if (hasAgreement)
      {
      // If the agreement exists and has no pending message, both the error and the time fields
      // show noErrorSinceUpdate.
      if (pendingErrorMessage != null)
        {
        error = pendingErrorMessage;
        errorTime = D3MUtil.formatDateForMe(pendingErrorTime);
        }
      else
        error = errorTime = noErrorSinceUpdate;
      }
    
    Text  errorText = Widgets.createPair(composite, false, "Current Error :", error);
    
    // The red highlight depends only on whether a message was passed. It is applied even when the
    // agreement is null and the field shows noInfo.
    if (pendingErrorMessage != null)
      {
      errorText.setBackground(SWTUtil.colorFieldError);
      }

    //
    // Error time
    //
    
    Widgets.createPair(composite, false, "Error Time : ", errorTime);
    
    //
    // Last update
    //
    
    String lastUpdate = noInfo;
    
    if (agreement != null)
      {
      Date lastSuccessTime = agreement.lastSuccessTime();
      // A null last-success time means the agreement has never completed an update.
      if (lastSuccessTime == null)
        {
        lastUpdate = "<Never updated>";
        }
      else lastUpdate = D3MUtil.formatDateForMe(lastSuccessTime); 
      }
    
    Widgets.createPair(composite, false, "Last shadow update :", lastUpdate);
    
    //
    // On change
    //
    
    String updateMode  = noInfo;
    boolean  onChange = false;
    
    if (agreement != null)
      {
      // A null onChange value counts as periodic, so the interval row is still shown.
      onChange = agreement.getOnChange() == Boolean.TRUE;
      updateMode = onChange ? "On change" : "Periodic";
      }
    
    Widgets.createPair(composite, false, "Update mode :", updateMode);
    
    //
    // Update interval, if the update mode is periodic
    //
    
    if (agreement != null && !onChange)
      {
      // A null interval is shown as 0, formatted by getFriendlyDeltaTime.
      Integer interval  =  agreement.getUpdateInterval();
      if (interval == null) interval = 0;
      
      updateMode = "" + BriritixUtil.getFriendlyDeltaTime(interval);
      Widgets.createPair(composite, false, "Update interval", updateMode);
      }
    
    //
    // Agreement ID/Version number
    //
    
    String idVersion = noInfo; 
    if (agreement != null)
      {            
      Integer agreementID = agreement.getAgreementID();
      Integer agreementVersion = agreement.getAgreementVersion();

      if (agreementID == null) agreementID = 0;
      if (agreementVersion == null) agreementVersion = 0;

      // For example, ID 12 and version 3 give "12.3"; with both values null the result is "0.0".
      idVersion = "" + agreementID + "." + agreementVersion;
      }

    Widgets.createPair(composite, false, "Agreement ID/ver :", idVersion);
    }
  
  // ---------------------------------------------------------------------------------------
  // Tab creation methods
  // ---------------------------------------------------------------------------------------

  private void createSummaryTab()
    {
    // The tab is added to the folder first and then given a grid-laid composite as its control.
    summaryTab = new TabItem(folder, SWT.NONE);
    summaryTab.setText("Summary");
    summaryTab.setImage(summaryIcon);

    Composite composite = new Composite(folder, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    summaryTab.setControl(composite);
    
    composite.setLayout(new GridLayout(2, false));
    
    //
    // 1/ A row for spacing
    //
    
    Widgets.createLabel(composite, "");
    
    //
    // 2/ Possibly, a list of discrepancies
    //
    
    if (summaryStatus.isInconsistent())
      {
      // Each discrepancy becomes one row, with its field name as the label and its toString as the
      // value.
      List<AccumulatedShadowInfo.AgreementDiscrepancy> discrepancies = summaryStatus.getDiscrepancies();

      Widgets.createLabel(composite, "Supplier and consumer agreement are inconsistent");
      for (AccumulatedShadowInfo.AgreementDiscrepancy d : discrepancies)
        {
        Widgets.createPair(composite, false, d.getFieldName(), d.toString());
        }
      }
    
    // When either server reports errors, the tab stops after this message and shows no agreement
    // parameters.
    if (summaryStatus.hasErrors())
      {
      Widgets.createLabel(composite, "Errors are being reported by one or other of the servers");
      return;
      }
    
    String status = "the agreement is operating correctly";
    
    // The wording depends on which side answered. If the consumer has no management connection,
    // only the supplier's view counts, and the reverse. Otherwise both sides are credited.
    if (consumerStatus.getSingleStatus() == AgreementStatus.NO_MANAGEMENT_CONNECTION)
      status = "According to the supplier, " + status;
    else if (supplierStatus.getSingleStatus() == AgreementStatus.NO_MANAGEMENT_CONNECTION)
      status = "According the consumer, " + status;
    else
      status = "Supplier and consumer both report that " + status;
    
    // Parameters come from the supplier's copy of the agreement, or from the consumer's when the
    // supplier has none. If both are null, the rows show noInfo.
    ShadowAgreement s = AccumulatedShadowInfo.getSupplierAgreement(tuple);
    if (s == null) s = AccumulatedShadowInfo.getConsumerAgreement(tuple);

    // Passing no pending error makes the error rows show noErrorSinceUpdate, or noInfo when s is
    // null.
    showAgreementParameters(composite, status + ".", null, null, s);
    }

  /**
   * Builds either the supplier tab or the consumer tab, depending on isSupplier, and returns it to
   * be stored for the later tab selection.
   */
  private TabItem createServerTab(boolean isSupplier)
    {
    String titleCase = isSupplier ? "Supplier" : "Consumer";
    // The lower-case form is used inside the headline sentences, for example "The supplier reports
    // ...".
    String lowerCase = titleCase.toLowerCase();

    OneLineAgreementStatus s = isSupplier ? supplierStatus : consumerStatus;
    
    TabItem tab = new TabItem(folder, SWT.NONE);
    tab.setText(titleCase);
    tab.setImage(isSupplier ? supplierIcon : consumerIcon);

    Composite composite = new Composite(folder, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    tab.setControl(composite);
    
    composite.setLayout(new GridLayout(2, false));
    
    //
    // 1/ A row for spacing
    //
    
    Widgets.createLabel(composite, "");
    
    //
    // 3/ The information, depending on if this is a supplier or consumer tab
    //
    
    String status = "The " + lowerCase + " reports the agreement is operating correctly";

    String pendingMessage = null;
    Date pendingErrorTime = null;
    
    ShadowAgreement selectedAgreement = 
      (isSupplier ? AccumulatedShadowInfo.getSupplierAgreement(tuple) : AccumulatedShadowInfo.getConsumerAgreement(tuple));

    // This headline can still be replaced by the switch below.
    if (selectedAgreement == null)
      status = "No information is available from the " + lowerCase;

    AgreementStatus agreementStatus = s.getSingleStatus();
    switch (agreementStatus)
      {
      // One server knows about the agreement but the other is ignorant of it
      case SERVER_IGNORANT:
        status = "The " + lowerCase + " does not know about this agreement";
        // This message has no time attached; its only purpose is to get the error field filled and
        // highlighted.
        pendingMessage = "Server is ignorant of this agreement";
        break;
        
      // There are pending errors
      case ERROR_PENDING:
        status = "The " + lowerCase + " is reporting an error";
        // Only this case passes a real error time and message down to showAgreementParameters.
        pendingErrorTime = s.getPendingErrorTime();
        pendingMessage = s.getPendingErrorMessage();
        break;
        
      // Something else
      default:
        break;
      }
    
    showAgreementParameters(composite, status + ".", pendingMessage, pendingErrorTime, selectedAgreement);
    
    //
    // 2. The button that moves the user to this agreement's interface
    //
    
    final ShadowAgreement agreement = selectedAgreement;
    // The agreement and bind profile are held in final locals so the anonymous listener can
    // capture them.
    final BindProfile bp =
      AccumulatedShadowInfo.getBindProfile(isSupplier ? tuple.getSupplierDN() : tuple.getConsumerDN());
    
    final Button goButton = new Button(composite, SWT.PUSH);
    goButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
    goButton.setText("Go to " + titleCase + " agreement..." );
    goButton.setToolTipText("Close this dialog and open the window containing this agreement's configuration");
    goButton.addSelectionListener(new SelectionAdapter()
      {
      @Override
      public void widgetSelected(SelectionEvent e)
        {
        // Opens the list of agreements that this DSA supplies or consumes, filtered by the
        // agreement's peer and shadow prefix, and then closes this dialog.
        D3MNonTaskUtil.manageDSA(
          bp,
          isSupplier ? D3MNonTaskUtil.D3MFunction.DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYSHADOWPREFIX :
            D3MNonTaskUtil.D3MFunction.DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYSHADOWPREFIX,
              agreement.getPeer(), agreement.getShadowPrefix());
        close();
        }
      });
    
    // The button is enabled only when both the bind profile and the agreement are present, so the
    // listener's calls on the agreement only run with a non-null value.
    goButton.setEnabled(bp != null && agreement != null);

    return tab;
    }

  @Override
  protected Point getInitialSize()
    {
    // The width is fixed at 100 average characters, and the height is whatever the content needs
    // at that width.
    int width = this.convertWidthInCharsToPixels(100);
    return getShell().computeSize(width, SWT.DEFAULT);
    }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent)
    {
    // OK is the only button and is the default, so pressing Enter closes the dialog.
    Button b = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    b.setEnabled(true);
    }
  }
