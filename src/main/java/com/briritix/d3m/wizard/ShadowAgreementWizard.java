/*
 * A JFace wizard that collects the settings for a shadowing agreement between a supplier DSA and a
 * consumer DSA, then writes the agreements into their configuration through existing directory
 * sessions. Pages store their input in this wizard's fields through the setters. getPeerText and
 * getSelfText set the createPeerAgreement and createSelfAgreement flags, and getNextPage and
 * getPreviousPage use those flags, plus any DISP auth data already stored on the peers, to skip
 * pages. performFinish runs the consumer task first, whose foreground step starts the supplier
 * task when both agreements are needed; otherwise it runs the supplier task alone.
 */
package com.briritix.d3m.wizard;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MTask;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContextManager;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.FailoverEntry;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMType;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapi.config.PeerEntry;
import com.briritix.dsapi.config.Protocol;
import com.briritix.dsapi.config.ReadFailedException;
import com.briritix.dsapi.config.ShadowAgreement;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.ButtonDetector;
import com.briritix.util.Logger;

import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Implements ButtonDetector so that, when Next is pressed, the page about to be shown is refreshed
 * from values the current page has just stored.
 */
public class ShadowAgreementWizard extends Wizard implements ButtonDetector {

	static Logger logger = Logger.getLogger();
	
	/**
	 * Pages in the order they were added; addPage casts every page, so only ShadowAgreementPage
	 * instances may be added.
	 */
	Vector<ShadowAgreementPage> shadowAgreementPages = new Vector<ShadowAgreementPage>();

	/**
	 * True when the selected DSA is the consumer; the constructor puts selectedDN into consumerDN
	 * or supplierDN accordingly, and the other DN is left for setSupplierDN or setConsumerDN.
	 */
	private boolean isConsumer;
	private DN supplierDN = null;
	private DN consumerDN = null;
	
	private Integer id = null;
	private Integer version = null;
	private DN prefixDN = null;
	/**
	 * Boxed Booleans; onChange is turned into a primitive with D3MUtil.convertBooleanToPrimitive
	 * before it decides whether the non-change fields are written.
	 */
	private Boolean enabled = true;
	private Boolean onChange = true;
	private String gdamNameStr = null;
	private GDAMType gdamType = GDAMType.defaultGDAMType;
	private GDAMEntry selectedGdamEntry = null;
	private Boolean supplierMaster = true;
	private Boolean supplierInitiated = true;
	private Integer windowSize = null;
	private Integer updateInterval = null;
	/**
	 * dnExists and dnAbsent are set through their setters and only read by getPeerText and
	 * getSelfText to block agreement creation.
	 */
	private boolean dnExists = false;
	private boolean dnAbsent = false;
	private boolean gdamAdded = false;
	/**
	 * createPeerAgreement starts false and createSelfAgreement starts true; getPeerText and
	 * getSelfText reset each to false, then set it to true only if every check passes.
	 */
	private boolean createPeerAgreement = false;
	private boolean createSelfAgreement = true;
	/**
	 * The initial values hold DISP auth data already found on the peers by getNextPage, while the
	 * other two hold the auth data the finish tasks will write.
	 */
	private PeerAuthData initialConsumerAuthData = null;
	private PeerAuthData initialSupplierAuthData = null;
	private PeerAuthData consumerAuthData = null;
	private PeerAuthData supplierAuthData = null;
	private BindProfileList bpl = null;

	private ShadowAgreementPeerPage shadowAgreementPeerPage;
	private ShadowAgreementNamingContextPage shadowAgreementNamingContextPage;
	private ShadowAgreementGdamPage shadowAgreementGdamPage;
	private ShadowAgreementAuthPage shadowAgreementAuthPage;
	private ShadowAgreementSummaryPage shadowAgreementSummaryPage;
	/**
	 * Passed as the DSP auth data whenever configurePeer creates a new peer entry.
	 */
	private static final PeerAuthData DSP_AUTH_DATA = new PeerAuthData(PeerAuthMode.None, null);
	private boolean bplModified = false;

	public ShadowAgreementWizard(DN selectedDN, boolean consumer) {
		/* Get bind profile list */
		bpl = BriritixBindProfiles.getBindProfileList();
		// Without the bind profile list the constructor returns before adding any pages, and the
		// fields keep their defaults.
		if (bpl == null) {
			D3MUtil.errorDialog(getShell(), "Unable to continue", "The bind profile list was not read");
			return;
		}
		
		/* Add pages */
		setWindowTitle("Create "+(consumer?CONSUMER_STR:SUPPLIER_STR)+" Agreement");
		isConsumer = consumer;
	    shadowAgreementPeerPage = new ShadowAgreementPeerPage(consumer);
	    shadowAgreementNamingContextPage = new ShadowAgreementNamingContextPage(consumer);
	    
	    // On the consumer side the peer page comes first, while on the supplier side the naming
	    // context page comes first; the GDAM, auth and summary pages follow in that order either
	    // way.
	    if (consumer) { 
	    	consumerDN = selectedDN;
	    	addPage(shadowAgreementPeerPage);
	    	addPage(shadowAgreementNamingContextPage);

	    } else {
	    	supplierDN = selectedDN;
	    	addPage(shadowAgreementNamingContextPage);
	    	addPage(shadowAgreementPeerPage);
	    }
	    
	    shadowAgreementGdamPage = new ShadowAgreementGdamPage();
	    addPage(shadowAgreementGdamPage);
	    
	    shadowAgreementAuthPage = new ShadowAgreementAuthPage(selectedDN);
	    addPage(shadowAgreementAuthPage);
	    
	    shadowAgreementSummaryPage = new ShadowAgreementSummaryPage(consumer);
	    addPage(shadowAgreementSummaryPage);  
	}
	
	/**
	 * Keeps shadowAgreementPages in step with the pages registered on the base Wizard; a page of
	 * any other type throws ClassCastException.
	 */
	public void addPage(IWizardPage page) {
		super.addPage(page);
		shadowAgreementPages.add((ShadowAgreementPage)page);
	}
	
	/**
	 * A null result means this method does not choose the next page. The method also refreshes
	 * initialConsumerAuthData and initialSupplierAuthData as a side effect, and getAuthExists
	 * depends on them.
	 */
	public ShadowAgreementPage getNextPage(ShadowAgreementPage page) {
		ShadowAgreementPage result = null;
		
		// The supplier side with no peer agreement creates no consumer agreement, and only
		// configureConsumer uses the GDAM fields, so the GDAM page is skipped and control goes
		// straight to the auth page.
		if (page == shadowAgreementPeerPage) {
			if (!isConsumer && !createPeerAgreement) {
				result = shadowAgreementAuthPage;
			}
		}
		
		// The same skip applies on the consumer side when the consumer agreement on the selected
		// DSA itself will not be created.
		if (page == shadowAgreementNamingContextPage) {
			if (isConsumer && !createSelfAgreement) {
				result = shadowAgreementAuthPage;
			}
		}
		
		// Runs when heading for the auth page or leaving the GDAM page. If no agreement will be
		// created at all, control goes straight to the summary.
		if (result == shadowAgreementAuthPage || page == shadowAgreementGdamPage){
			if (!createPeerAgreement && !createSelfAgreement){
				result = shadowAgreementSummaryPage;
			} else {
				BriritixDirectorySession supplierSession = DSAContextManager.getExistingSession(supplierDN);
				BriritixDirectorySession consumerSession = DSAContextManager.getExistingSession(consumerDN);
				DN failoverDN = getFailoverDN();
				// The consumer's peer entry is looked up under the failover DN, the same DN
				// configureConsumer uses, while the supplier's peer entry is looked up under
				// consumerDN. A side that is offline or has no entry yields null.
				PeerEntry consumerPeerData = consumerSession!=null?consumerSession.getConfigManager().getPeerManager().get(failoverDN):null;
				PeerEntry supplierPeerData = supplierSession!=null?supplierSession.getConfigManager().getPeerManager().get(consumerDN):null;
				initialConsumerAuthData = (consumerPeerData!=null)?consumerPeerData.getAuthData(Protocol.DISP):null;
				initialSupplierAuthData = (supplierPeerData!=null)?supplierPeerData.getAuthData(Protocol.DISP):null;
				// When either side already has DISP auth data the auth page is skipped, and the
				// missing side is derived from the other. For example, if the consumer has none
				// and the supplier has X, the supplier keeps X and the consumer gets
				// X.getReverse().
				if (getAuthExists()) {
					result = shadowAgreementSummaryPage;
					if (initialConsumerAuthData == null){
						supplierAuthData = initialSupplierAuthData;
						consumerAuthData = initialSupplierAuthData.getReverse();
					} else if (initialSupplierAuthData == null){
						consumerAuthData = initialConsumerAuthData;
						supplierAuthData = initialConsumerAuthData.getReverse();
					} else {
						supplierAuthData = initialSupplierAuthData;
						consumerAuthData = initialConsumerAuthData;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Mirrors getNextPage so that Back retraces the skipped path; a null result means this method
	 * does not choose the page.
	 */
	public ShadowAgreementPage getPreviousPage(ShadowAgreementPage page) {
		ShadowAgreementPage result = null;
		
		// From the summary with no agreements to create, Back returns to whichever of the naming
		// context and peer pages came second. If auth data already exists, the auth page was
		// skipped, so Back goes to the GDAM page, and this check runs second so it wins.
		if (page == shadowAgreementSummaryPage) {
			if (!createPeerAgreement && !createSelfAgreement) { 
				result = isConsumer?shadowAgreementNamingContextPage:shadowAgreementPeerPage;	
			}
			if (getAuthExists()) {
				result = shadowAgreementGdamPage;
			}
		}
		
		// If the GDAM page was itself skipped going forward (supplier side without a peer
		// agreement), Back goes further, to the peer page.
		if (result == shadowAgreementGdamPage || page == shadowAgreementAuthPage){
			if (!isConsumer && !createPeerAgreement){
				result = shadowAgreementPeerPage;
			}
		}
		
		// The consumer-side counterpart: without a self agreement, Back goes to the naming context
		// page.
		if (result == shadowAgreementGdamPage || page == shadowAgreementAuthPage) {
			if (isConsumer && !createSelfAgreement){
				result = shadowAgreementNamingContextPage;
			}
		}
		
		return result;
	}
	
	@Override
	public void buttonPressed(int buttonId) {
		// Only Next triggers work here; the page returned by the current page's getNextPage gets
		// updateInfo before it is displayed.
		ShadowAgreementPage currentPage = (ShadowAgreementPage) getContainer().getCurrentPage();
		
		if (buttonId == IDialogConstants.NEXT_ID){
			ShadowAgreementPage nextPage = (ShadowAgreementPage)currentPage.getNextPage();
			if (nextPage != null){
				nextPage.updateInfo();
			}
		}
	}

	@Override
	public void postButtonPressed(int buttonId) {
		
	}
	
    /**
     * Walks the chain from the starting page through each page's getNextPage, so only pages on the
     * current path must be complete, and skipped pages never block Finish.
     */
    public boolean canFinish() {
    	boolean result = true;
    	ShadowAgreementPage page = (ShadowAgreementPage)getStartingPage();
    	
    	while(page != null) {
    		if (!page.isPageComplete()) {
    			result = false;
    			break;
    		}
    		page = (ShadowAgreementPage) page.getNextPage();
    	}

        return result;
    }

    @Override
    public boolean performCancel() {
        return true;
    }
    
    public boolean performFinish() {
    	
    	// The consumer agreement is needed when the selected DSA is the consumer and its own
    	// agreement is wanted, or when the selected DSA is the supplier and the peer agreement is
    	// wanted. configureConsumer then chains configureSupplier itself, so the else branch
    	// covers only the supplier-only case. The method returns true even when neither agreement
    	// is created.
    	if ((isConsumer && createSelfAgreement) || (!isConsumer && createPeerAgreement)){
    		configureConsumer();
    	} else if ((!isConsumer && createSelfAgreement) || (isConsumer && createPeerAgreement)){
    		configureSupplier();
    	}
    	
    	return true;
    }
    
    private void configureConsumer() {
    	D3MTask mtask = new D3MTask(null, "Configuring consumer", "Configure consumer", false, true) {
    		
    		// The session is fetched when the task is constructed, before syncStart runs
    		// d3mBGTask.
    		final BriritixDirectorySession consumerSession = DSAContextManager.getExistingSession(consumerDN);
        	
        	/* Required information: 
        	 *   1. consumer DN (consumerDN)
        	 *   2. agreement identifier (id)
        	 *   3. agreement version (version)
        	 *   4. shadowing prefix (prefixDN)
        	 *   5. supplier DN (supplierDN)
        	 * Optional information:
        	 *   6. GDAM name (gdamNameStr)
        	 *   7. GDAM type (gdamType)
        	 *   8. on change (onChange)
        	 *   9. enabled (enabled)
        	 *   10. supplier initiated (supplierInitiated)
        	 *   11. supplier master (supplierMaster)
        	 *   12. window size (windowSize)
        	 *   13. update interval (updateInterval)
        	 *   
        	 * Notes:
        	 *   - the supplier initiated, window size and update interval attributes only has to be set
        	 *     if the agreement is not based on change
        	 */
        	@Override
	        public void d3mBGTask() throws D3MException, DSAPIException {
        		
        		/* Create a new GDAM if a GDAM isn't selected. */
        		GDAMEntry gdamEntry = null;
        		// With no existing GDAM selected, a new one is created using gdamNameStr as both
        		// of its first two arguments.
        		if (selectedGdamEntry == null){
        			gdamEntry = consumerSession.getConfigManager().getGdamManager().create(gdamNameStr, gdamNameStr, gdamType);
        		} else {
        			gdamEntry = selectedGdamEntry;
        		}
        		
        		/* Create shadow agreement if it doesn't exist, otherwise update it. */
        		DN failoverDN = getFailoverDN();
        		
        		// The peer entry is written only when getNextPage found no existing DISP auth data
        		// on the consumer, so existing auth data is left untouched.
        		if (initialConsumerAuthData == null){
        			configurePeer(consumerSession, failoverDN, consumerAuthData);
        		}
        		
        		// An existing agreement for this supplier and prefix is updated in place and keeps
        		// its identifier; only a new agreement receives id.
        		ConsumerAgreement consumer = consumerSession.getConfigManager().getShadowManager().getConsumer(failoverDN, prefixDN);
        		if (consumer == null) {
        			consumer = consumerSession.getConfigManager().getShadowManager().create(failoverDN, id, version, prefixDN, enabled, gdamEntry.getDN(), supplierMaster);	
        		} else {
        			consumer.setAgreementVersion(version);
        			consumer.setEnabled(enabled);
        			consumer.setSupplierMaster(supplierMaster);
        			consumer.setSubtreeReference(gdamEntry.getDN());
        		}
        		
        		consumer.setOnChange(onChange);
        		// Supplier initiated, window size and update interval are written only when the
        		// agreement is not change-based.
        		if (!D3MUtil.convertBooleanToPrimitive(onChange)){
        			consumer.setSupplierInitiated(supplierInitiated);
        			consumer.setWindowSize(windowSize);
        			consumer.setUpdateInterval(updateInterval);
        		}
        		
        		consumer.commit();
        		
        		// Reloads the session's cached information after the commit.
        		consumerSession.loadBriritixInfo();
        	}

        	@Override
	        public void d3mFGTask() {
            	// When the supplier side was selected, the consumer is the peer, and its window is
            	// refreshed.
            	if (!isConsumer) {
		        	DSAContextManager.getExistingContext(consumerDN).updateWindow();
            	}
            	
            	// The supplier task starts from here, so it begins only after the consumer task's
            	// background work has finished.
            	if ((!isConsumer && createSelfAgreement) || (isConsumer && createPeerAgreement))
            		configureSupplier();
        	}
        };
        mtask.syncStart();
    }
    
	private void configureSupplier() {
    	D3MTask mtask = new D3MTask(null, "Configuring supplier", "Configure supplier", false, true) {
    		
        	// The session is fetched when the task is constructed, as in configureConsumer.
        	final BriritixDirectorySession supplierSession = DSAContextManager.getExistingSession(supplierDN);
        	
        	/* Required information: 
        	 *   1. consumer DN (consumerDN)
        	 *   2. agreement identifier (id)
        	 *   3. agreement version (version)
        	 *   4. shadowing prefix (prefixDN)
        	 * Optional information:
        	 *   5. on change (onChange)
        	 *   6. enabled (enabled)
        	 *   7. supplier initiated (supplierInitiated)
        	 *   8. window size (windowSize)
        	 *   9. update interval (updateInterval)
        	 *   
        	 * Notes:
        	 *   - the supplier initiated, window size and update interval attributes only has to be set
        	 *     if the agreement is not based on change
        	 */
			@Override
	        public void d3mBGTask() throws Exception {
        		// The supplier's peer entry for the consumer is written only when no DISP auth
        		// data already existed on it.
        		if (initialSupplierAuthData == null){
        			configurePeer(supplierSession, consumerDN, supplierAuthData); 
        		}
        		
        		// The supplier agreement is keyed by consumerDN and the prefix; an existing one
        		// has its version and enabled flag updated but keeps its identifier.
        		SupplierAgreement supplier = supplierSession.getConfigManager().getShadowManager().getSupplier(consumerDN, prefixDN);
        		if (supplier == null) { 
        			supplier = supplierSession.getConfigManager().getShadowManager().create(consumerDN, id, version, prefixDN, enabled);
        		} else {
        			supplier.setAgreementVersion(version);
        			supplier.setEnabled(enabled);
        		}
        		
        		supplier.setOnChange(onChange);
        		if (!D3MUtil.convertBooleanToPrimitive(onChange)) {
        			supplier.setSupplierInitiated(supplierInitiated);
        			supplier.setWindowSize(windowSize);
        			supplier.setUpdateInterval(updateInterval);
        		}
        		
        		supplier.commit();
           	}
	
			@Override
	        public void d3mFGTask() {
            	// When the consumer side was selected, the supplier is the peer, and its window is
            	// refreshed.
            	if (isConsumer) {
            		DSAContextManager.getExistingContext(supplierDN).updateWindow();
            	}
            }
        };
        
        mtask.syncStart();
	}

    private PresentationAddress getPeerPA(DN dn) {

        // The address comes from the peer's bind profile in the list loaded by the constructor.
        BindProfile bp = bpl.getProfile(dn);

        return bp.getKnownDsaPA();
    }
    
    private void configurePeer(BriritixDirectorySession contextSession, DN peerDN, PeerAuthData peerAuthData) throws ConfigOpFailedException, ReadFailedException {
    	
    	// A missing peer entry is created with DSP auth set to none and the given DISP auth; an
    	// existing entry has only its DISP auth replaced and is then committed.
    	PeerEntry peerData = contextSession.getConfigManager().getPeerManager().get(peerDN);
    	if (peerData == null) {
    		PresentationAddress peerPA = getPeerPA(peerDN);
    		contextSession.getConfigManager().getPeerManager().create(peerDN, peerPA, DSP_AUTH_DATA, peerAuthData);
    	} else {
    		peerData.setAuthInfo(Protocol.DISP, peerAuthData);
    		peerData.commit();
    	}
    }

    /* Retrieves the failover DN.
     * NOTE: If it fails, it will return supplierDN
     */
	private DN getFailoverDN() {
		// The identity DN of the failover entry is returned only when a supplier session exists,
		// its config entry can be read, failover is enabled and a failover entry exists.
		BriritixDirectorySession supplierSession = DSAContextManager.getExistingSession(supplierDN);
		if (supplierSession == null){
			return supplierDN;
		}
		ConfigEntry supplierConfigData = supplierSession.getConfigManager().getConfigEntry();
		if (supplierConfigData == null){
			return supplierDN;
		}
		if (!supplierConfigData.getFailoverEnabled()){
			return supplierDN;
		}
		FailoverEntry failoverEntry = supplierSession.getConfigManager().getFailoverManager().getFailoverEntry();
		if (failoverEntry != null){
			return failoverEntry.getIdentityDN();
		} else {
			return supplierDN;
		}
	}
	
	public DN getShadowPrefix() {
		return prefixDN;
	}
	
	public void setShadowPrefix(DN prefix) {
		prefixDN = prefix;
	}
	
	public void setOnChange(Boolean change) {
		onChange = change;
	}
	
	public Boolean getOnChange() {
		return onChange;
	}
	
	public void setSupplierInitiated(Boolean supplierInitiated) {
		this.supplierInitiated = supplierInitiated;
	}
	
	public Boolean getSupplierInitiated() {
		return supplierInitiated;
	}
	
	public void setWindowSize(Integer windowSize) {
		this.windowSize = windowSize;
	}
	
	public Integer getWindowSize() {
		return windowSize;
	}
	
	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = updateInterval;
	}
	
	public Integer getUpdateInterval() {
		return updateInterval;
	}
	
	public void setGdamName(String gdamName) {
		gdamNameStr = gdamName;
	}
	
	public String getGdamName() {
		return gdamNameStr;
	}
	
	public void setGdamType(GDAMType gdamType) {
		this.gdamType = gdamType;
	}
	
	public GDAMType getGdamType() {
		return gdamType;
	}
	
	public GDAMEntry getSelectedGdam() {
		return selectedGdamEntry;
	}
	
	public void setSelectedGdam(GDAMEntry selectedGdam) {
		this.selectedGdamEntry = selectedGdam;
	}
	
	public void setID(Integer id) {
		this.id = id;
	}
	
	public Integer getID() {
		return id;
	}
	
	public void setVersion(Integer version) {
		this.version = version;
	}
	
	public Integer getVersion() {
		return version;
	}
	
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	public Boolean getEnabled() {
		return enabled;
	}
	
	public DN getSupplierDN() {
		return supplierDN;
	}
	
	public void setSupplierDN(DN supplierDN) {
		this.supplierDN = supplierDN;
	}
	
	public DN getConsumerDN() {
		return consumerDN;
	}
	
	public void setConsumerDN(DN consumerDN) {
		this.consumerDN = consumerDN;
	}
	
	public Boolean getSupplierMaster() {
		return supplierMaster;
	}
	
	public void setSupplierMaster(Boolean supplierMaster) {
		this.supplierMaster = supplierMaster;
	}
	
	public boolean getDnExists() {
		return dnExists;
	}
	
	public void setDnExists(boolean exists) {
		dnExists = exists;
	}
	
	public boolean getDnAbsent() {
		return dnAbsent;
	}
	
	public void setDnAbsent(boolean absent) {
		dnAbsent = absent;
	}
	
	public void setGDAMAdded(boolean added){
		gdamAdded = added;
	}
	
	public boolean getGDAMAdded(){
		return gdamAdded;
	}
	
	public void setAuthDataFromPage(PeerAuthData authData) {
		// Ignored once existing auth data was found; otherwise both sides get the same object from
		// the auth page.
		if (!getAuthExists()){
			consumerAuthData = authData;
			supplierAuthData = authData;
		}
	}
	
	public PeerAuthData getAuthDataFromPage() {
		// Returns null when existing auth data was found, since the page value is not used in that
		// case.
		return getAuthExists()?null:consumerAuthData;
	}
	
	static final String SUPPLIER_STR = "Supplier";
	static final String CONSUMER_STR = "Consumer";
	/**
	 * getPeerText appends its reasons as literals after NOT_CREATE_STR, which gives the same text
	 * as the NOT_MANAGED_STR to PEER_MIRROR_DSA constants.
	 */
	static final String NOT_CREATE_STR = " agreement will not be created because ";
	static final String NOT_MANAGED_STR = " agreement will not be created because peer is not managed.";
	static final String NOT_ONLINE_STR =  " agreement will not be created because peer is not online.";
	static final String CONFIG_ACCESS_STR = " agreement will not be created because configuration data of peer can not be read.";
	static final String FAILOVER_STR = " agreement will not be created because peer is part of a failover group.";
	static final String PEER_MIRROR_DSA = " agreement will not be created because peer is a mirror DSA.";
	static final String PEER_AGREEMENT_EXISTS_STR = " agreement will not be created because it already exists on peer.";
	static final String DN_EXISTS_STR = " agreement will not be created because DN already exists on consumer.";
	static final String NC_NOT_EXISTS_STR = " agreement will not be created because naming context does not exist on supplier.";
	static final String AGREEMENT_EXISTS_STR = " agreement will not be created because it already exists.";
	static final String CREATE_STR = " agreement will be created and enabled.";
	/**
	 * These equal CONSUMER_STR joined with CONFIG_ACCESS_STR, DN_EXISTS_STR and CONFIG_ACCESS_STR
	 * respectively.
	 */
	static final String LONGEST_PEER_STR = "Consumer agreement will not be created because configuration data of peer can not be read.";
	static final String LONGEST_SELF_STR = "Consumer agreement will not be created because DN already exists on consumer.";
	static final String LONGEST_STR = "Consumer agreement will not be created because configuration data of peer can not be read.";
	
	/* This method returns the appropriate info for the peer page.
	 * It tells if either the supplier or the consumer agreement can be configured
	 * in the peer dsa, and records the result in createPeerAgreement.
	 */
    String getPeerText() {
    	
    	// The peer is the opposite side from the selected DSA; its session and config entry are
    	// null when it is offline.
    	DN dnToConfigure = isConsumer?supplierDN:consumerDN;
    	String agreementToConfigure = isConsumer?SUPPLIER_STR:CONSUMER_STR;
    	BriritixDirectorySession session = DSAContextManager.getExistingSession(dnToConfigure);
    	ConfigEntry configData = session==null?null:session.getConfigManager().getConfigEntry();
    	ShadowAgreement agreement = null;
    	// On the peer, a consumer-side selection looks for a supplier agreement keyed by
    	// consumerDN, and a supplier-side selection looks for a consumer agreement keyed by
    	// supplierDN. Without a prefix there is nothing to look up.
    	if (session != null && prefixDN != null){
    		agreement = isConsumer?session.getConfigManager().getShadowManager().getSupplier(consumerDN, prefixDN):session.getConfigManager().getShadowManager().getConsumer(supplierDN, prefixDN);
    	}
    	// Reset first so that every early return leaves the flag false.
    	createPeerAgreement = false;
    	
    	// Checks run in order and the first failure decides the message. For example, a managed,
    	// online, standalone peer that already has the agreement yields "Supplier agreement will
    	// not be created because it already exists on peer." on the consumer side.
    	BindProfile bp = bpl.getProfile(dnToConfigure);
        if (bp == null || !bp.isManaged())
        {
            return agreementToConfigure + NOT_CREATE_STR + "peer is not managed.";
        }
        
    	if (session == null){
    		return agreementToConfigure + NOT_CREATE_STR + "peer is not online.";
    	}
        			
        if (configData == null) {
        	return agreementToConfigure + NOT_CREATE_STR + "configuration data of peer can not be read.";
        }
        
		// Only a consumer peer, that is when the supplier side is selected, must be standalone,
		// while a failover mirror is rejected on either side.
		if (!isConsumer && !configData.isStandAlone()) {
        	return agreementToConfigure + NOT_CREATE_STR + "peer is part of a failover group.";        	
		}
		
		if (configData.isFailoverMirror()) {
			return agreementToConfigure + NOT_CREATE_STR + "peer is a mirror DSA.";
		}

    	if (agreement != null) {
        	return agreementToConfigure + PEER_AGREEMENT_EXISTS_STR;
        }
        
    	// An existing DN blocks a consumer agreement on the peer, and an absent naming context
    	// blocks a supplier agreement on the peer.
    	if (!isConsumer && dnExists) {
    		return agreementToConfigure + DN_EXISTS_STR;
    	}
    	
    	if (isConsumer && dnAbsent) {
    		return agreementToConfigure + NC_NOT_EXISTS_STR;
    	}
		
    	createPeerAgreement = true;
    	
		return agreementToConfigure + CREATE_STR;
    }

    /* This method does the same as getPeerText but for the agreement on the selected dsa itself.
     * It uses the same concepts but it doesnt do all the checks that are done
     * in getPeerText. 
     */
    String getSelfText() {
    	
    	// Checks only for an existing agreement and an existing DN, so an offline selected DSA
    	// yields a null agreement and still reports that it will be created.
    	DN dnToConfigure = isConsumer?consumerDN:supplierDN;
    	String agreementToConfigure = isConsumer?CONSUMER_STR:SUPPLIER_STR;
    	BriritixDirectorySession session = DSAContextManager.getExistingSession(dnToConfigure);
    	ShadowAgreement agreement = null;
    	if (session != null && prefixDN != null){
    		agreement = !isConsumer?session.getConfigManager().getShadowManager().getSupplier(consumerDN, prefixDN):session.getConfigManager().getShadowManager().getConsumer(supplierDN, prefixDN);
    	}
    	// Reset first so that either early return leaves the flag false.
    	createSelfAgreement = false;
    	
        if (agreement != null) { 
        	return agreementToConfigure + AGREEMENT_EXISTS_STR;
        }
        
    	if (isConsumer && dnExists) {
    		return agreementToConfigure + DN_EXISTS_STR;
    	}
    	
    	createSelfAgreement = true;
		
		return agreementToConfigure + CREATE_STR;
    }
    
	public boolean getCreatePeerAgreement() {
		return createPeerAgreement;
	}

	public boolean getCreateSelfAgreement() {
		return createSelfAgreement;
	}
	
	public boolean getAuthExists() {
		// Reflects the auth data read by the most recent getNextPage call on the auth path, and is
		// false until then.
		return initialConsumerAuthData != null || initialSupplierAuthData != null;
	}
	
	public PeerAuthData getInitialConsumerAuthData() {
		return initialConsumerAuthData;
	}
	
	public PeerAuthData getInitialSupplierAuthData() {
		return initialSupplierAuthData;
	}

	public void setBPLModified(boolean modified) {
		bplModified = modified;
	}
	
	public boolean getBPLModified() {
		return bplModified;
	}
}
