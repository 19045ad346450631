/*
 * Summary page of the shadow agreement wizard. It renders a read-only report of the naming
 * context, supplier, consumer, GDAM and authentication choices into a styled browser, and below it
 * lets the user edit the numeric agreement ID and version. updateInfo fills the report, looks for
 * matching agreements through any existing supplier and consumer sessions, picks the ID and
 * version, and stores both shadow managers in fields. isPageComplete then uses those managers to
 * reject IDs already in use and writes valid values back into the wizard. createControl must run
 * before either method, since both touch the text fields.
 */
package com.briritix.d3m.wizard;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContextManager;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.ShadowManager;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.wizard.DSASetupWizard;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.StyledBrowser;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.icons.Icon;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ShadowAgreementSummaryPage extends ShadowAgreementPage {
	private ShadowAgreementWizard wizard;
	
	private Composite idComposite;
	private Text idText;
	private Text versionText;
	private StyledBrowser browser;
	/**
	 * When true, this page runs on the consumer side: the self text is shown under Consumer, the
	 * peer text under Supplier, and the GDAM depends on the self agreement.
	 */
	private boolean isConsumer;
	/**
	 * Set only by updateInfo; stays null when no session exists for that DN, and then
	 * isPageComplete skips the in-use check for that side.
	 */
	private ShadowManager supplierShadowManager;
	private ShadowManager consumerShadowManager;
	

	public ShadowAgreementSummaryPage(boolean isConsumer) {
		super("ShadowAgreementSummaryPage");
		this.isConsumer=isConsumer;
		setTitle("Summary");
		setDescription("Review the following information to check that it's correct");
	}
	private static Image errorIcon=Icon.get("common/error_triangle_16.png");

	@Override
	public void createControl(Composite parent) {
		wizard = (ShadowAgreementWizard)getWizard();
		
		Composite composite=new Composite(parent,SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout());
		
		setControl(composite);
		/* Add the browser. */
		browser = new StyledBrowser(composite, SWT.V_SCROLL);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		/* Add the ID composite */
		idComposite = new Composite(composite,SWT.NONE);
		idComposite.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
		idComposite.setLayout(new GridLayout(2, false));

		Widgets.createGroupLabel(idComposite, "Shadow Agreement identification");
		Widgets.createLabel(idComposite, "Use the suggested defaults or specify your own values");
		idText = Widgets.createPair(idComposite, true, "Agreement ID", "");
		idText.addVerifyListener(new DecimalVerifyListener(0));
		// Each edit revalidates both fields, so an error shown on one field is recomputed whenever
		// either changes.
		idText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setPageComplete(isPageComplete());
			}
		});
		
		versionText =  Widgets.createPair(idComposite, true, "Agreement Version", "");
		versionText.addVerifyListener(new DecimalVerifyListener(0));
		versionText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setPageComplete(isPageComplete());
			}
		});
	}
	
	@Override
	public boolean isPageComplete() {
		// Both fields are reset to normal colours and tooltips first, so an error from an earlier
		// call does not linger once the text is valid.
		boolean validNumbers=true;
		idText.setToolTipText("");
		SWTUtil.showErrorColors(idText, false, false);
		versionText.setToolTipText("");
		SWTUtil.showErrorColors(versionText, false, false);
		
		/* Validate ID */
		try {			
			int id = Integer.parseInt(idText.getText());
			// The fields are disabled only when the values come from an existing agreement; that
			// ID is fixed, so the in-use check is skipped for it.
			if (idText.getEnabled()) {
				/* Check that ID is not already in use */
				if (supplierShadowManager!=null && supplierShadowManager.getAgreement(wizard.getConsumerDN(), id)!=null) {
					throw new BadValueException("ID already exists on supplier");
				}
				if (consumerShadowManager!=null && consumerShadowManager.getAgreement(wizard.getSupplierDN(), id)!=null) {
					throw new BadValueException("ID already exists on consumer");
				}
			}
			// Reached only when parsing and both checks succeed, so the wizard keeps the last
			// valid ID.
			wizard.setID(id);
		}
		catch (NumberFormatException e1) {
			validNumbers=false;
			idText.setToolTipText("Invalid number");	
			SWTUtil.showErrorColors(idText, true, false);
		} catch (BadValueException e) {
			validNumbers=false;
			idText.setToolTipText(e.getLocalizedMessage());	
			SWTUtil.showErrorColors(idText, true, false);
		}
		/* Validate version */
		try {
			wizard.setVersion(Integer.parseInt(versionText.getText()));
		}
		catch (NumberFormatException e1) {
			validNumbers=false;
			versionText.setToolTipText("Invalid number");	
			SWTUtil.showErrorColors(versionText, true, false);
		}
		// Valid numbers alone are not enough: at least one of the peer or self agreements must be
		// requested. Only on success are the enabled, supplier-master and on-change flags set on
		// the wizard.
		if(wizard.getCreatePeerAgreement() || wizard.getCreateSelfAgreement()){
			if(!validNumbers)
				return false;
			wizard.setEnabled(true);
			wizard.setSupplierMaster(true);
			wizard.setOnChange(true);
			return true;
		}
		else
			return false;
	}
	
	@Override
	void updateInfo() {
			
		/* Populate some text */
		browser.deleteAll();
		
		/* Section listing affected directory context */
		
		browser.addBold("Naming context to be shadowed", new Object[0]);
		browser.addNL();
		browser.addIndent(1);
		browser.addText(wizard.getShadowPrefix().toString(), new Object[0]);
		browser.addNL();
		browser.addHalfNL();
		
		/* Section listing supplier */
		
		browser.addBold("Supplier (" + wizard.getSupplierDN() + ")", new Object[0]);
		browser.addNL();
		browser.addIndent(1);
		// Because isConsumer swaps the sides, the supplier section shows the peer's text when this
		// page runs on the consumer.
		browser.addText(isConsumer? wizard.getPeerText(): wizard.getSelfText(), new Object[0]);
		browser.addNL();
		browser.addHalfNL();
		
		/* Section listing consumer */
		
		browser.addBold("Consumer (" + wizard.getConsumerDN() + ")", new Object[0]);
		browser.addNL();
		browser.addIndent(1);
		browser.addText(isConsumer? wizard.getSelfText(): wizard.getPeerText(), new Object[0]);
		browser.addNL();
		browser.addHalfNL();
	
		/* Section listing GDAM being used (or "No GDAM") */
		browser.addBold("Consumer GDAM", new Object[0]);
		browser.addNL();
		browser.addIndent(1);
		// Since && binds tighter than ||, a GDAM is reported when the agreement being created on
		// the consumer side is requested: the self agreement if isConsumer, the peer agreement
		// otherwise. getSelectedGdam is called only in that case.
		browser.addText(isConsumer && wizard.getCreateSelfAgreement() || !isConsumer && wizard.getCreatePeerAgreement()?
				"GDAM \"" + wizard.getSelectedGdam().getName() + "\" will be used.":
				"No GDAM will be created.", 
			new Object[0]);
		browser.addNL();
		browser.addHalfNL();

		
		// With no agreement requested there is nothing to identify, so the ID fields are hidden
		// and isPageComplete will return false.
		if(!wizard.getCreatePeerAgreement() && !wizard.getCreateSelfAgreement()){
			browser.addBold("Errors\n", new Object[0]);
			browser.addHangIndent(1);
			browser.addImage(errorIcon, StyledBrowser.SBOpt.ALIGN_CENTER);
			browser.addText(" Unable to create agreement.", new Object[0]);
			browser.addNL();
			/* Hide the ID composite; user has no say */
			idComposite.setVisible(false);
		}
		else{
			/* Section listing authentication configuration */
			browser.addBold("Authentication", new Object[0]);
			browser.addNL();
			browser.addIndent(1);
			String authMessage="";
			// Existing configuration means the initial auth data for this page's own side is
			// non-null.
			boolean isSetInConfig=isConsumer?wizard.getInitialConsumerAuthData()!=null:wizard.getInitialSupplierAuthData()!=null;
			if(isSetInConfig){
				authMessage="Using existing authentication configuration";
			}
			else{
				if(wizard.getAuthExists())
					authMessage="Authentication will be configured to conform with the "+(isConsumer?"supplier":"consumer");
				else
					authMessage="Authentication will be configured as "+wizard.getAuthDataFromPage().getAuthModeISend().userFriendlyStr();
			}
			
			browser.addText(authMessage+". "+DSASetupWizard.USE_D3M_STR,new Object[0]);
			browser.addNL();
			browser.addHalfNL();
			
			/* Make ID composite visible, as we may need to ask the user for an ID */
			idComposite.setVisible(true);

			// These start from values already held by the wizard and are replaced below if a
			// matching agreement is found.
			Integer id = wizard.getID();
			Integer version = wizard.getVersion();
			DN supplierDN = wizard.getSupplierDN();
			DN consumerDN = wizard.getConsumerDN();
			DN shadowPrefix = wizard.getShadowPrefix();
			// Look for shadow agreements that match these details in the existing consumer and supplier sessions
					
			SupplierAgreement sAgreement = null;
			ConsumerAgreement cAgreement = null;
			BriritixDirectorySession supplierSession = DSAContextManager.getExistingSession(supplierDN);
			BriritixDirectorySession consumerSession = DSAContextManager.getExistingSession(consumerDN);
			// Cleared on every refresh so that managers from sessions found on an earlier call are
			// not reused.
			supplierShadowManager=null;
			consumerShadowManager=null;
			if(consumerSession!=null){
				consumerShadowManager = consumerSession.getConfigManager().getShadowManager();
				cAgreement = consumerShadowManager.getConsumer(supplierDN, shadowPrefix);
			}
			if (supplierSession != null) {
				supplierShadowManager = supplierSession.getConfigManager().getShadowManager();
				sAgreement = supplierShadowManager.getSupplier(consumerDN, shadowPrefix);
			}
			// Example: if the supplier has agreement ID 7 version 2 and the consumer has ID 9, the
			// fields show 7 and 2.
			if (sAgreement != null) {
				/* Prefer the supplier agreement over the consumer agreement */
				id = sAgreement.getAgreementID();
				version = sAgreement.getAgreementVersion();
			}
			else if (cAgreement != null) {
				/* A consumer agreement exists, but no supplier agreement:
				 * use the ID from the consumer */
				id = cAgreement.getAgreementID();
				version = cAgreement.getAgreementVersion();
			}
			else {
				/* No agreements exist on either side. Use existing IDs if
				 * possible or auto-generate. */
				if (id != null) {
					/* Nothing to do */
				}
				else {
					/* Make up an ID (version 0) */
					version = 0;
					if (isConsumer) {
						id = getUnusedIDOnBoth(consumerShadowManager, supplierShadowManager, supplierDN, consumerDN);
					}
					else {
						id = getUnusedIDOnBoth(supplierShadowManager, consumerShadowManager, consumerDN, supplierDN);
					}
				}
			}
			
			// The fields are enabled before setText, because setText fires the modify listeners
			// and each one runs isPageComplete.
			idText.setEnabled(true);
			versionText.setEnabled(true);
			idText.setText(D3MUtil.convertIntToStr(id));
			versionText.setText(D3MUtil.convertIntToStr(version));
			/* If an agreement already exists, we can't change the ID or version */
			if (cAgreement != null || sAgreement != null) {
				idText.setEnabled(false);
				versionText.setEnabled(false);
			}
		}
		browser.display();
		
		// Runs once more with the final enabled state, which clears any in-use error raised while
		// the text was set.
		setPageComplete(isPageComplete());
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		
		// The wizard decides which page comes before this one; the JFace default is used only when
		// it returns null.
		ShadowAgreementPage previousPage = wizard.getPreviousPage(this);
		if (previousPage!=null) return previousPage;
		
		return super.getPreviousPage();
	}
	
	/**
	 * Asks leftMgr for an ID and repeats until rightMgr has no agreement at that ID for rightDN.
	 * leftMgr is called without a null check, so callers pass the manager for this page's own
	 * side.
	 */
	private int getUnusedIDOnBoth(ShadowManager leftMgr, ShadowManager rightMgr, DN leftDN, DN rightDN) {
		int id = leftMgr.newAgreementID(leftDN,0);
		/* Any ID will do on only one side - otherwise we check to ensure that
		 * no agreement exists on the opposite side. */
		if (rightMgr==null) return id;
		while (rightMgr.getAgreement(rightDN, id)!=null) {
			// Example: if the first call returns 5 and the right side already holds agreement 5,
			// the call is repeated with 6 as its second argument, and so on until the returned ID
			// is free on the right.
			id=leftMgr.newAgreementID(leftDN,id+1);
		}
		return id;
	}
}
