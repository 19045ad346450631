package com.briritix.d3m.shadowing;

import com.briritix.dsapi.config.AgreementTuple;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.ShadowAgreement;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.util.Date;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Status of agreement in format that can be displayed on one line
 */
public class OneLineAgreementStatus {
	public static Logger logger = Logger.getLogger();
	
    /**
     * Set only by the tuple constructor. Status objects for a single DSA keep both null.
     */
    private OneLineAgreementStatus supplierStatus = null; 
    private OneLineAgreementStatus consumerStatus = null; 
    

    private AgreementStatus singleStatus = null;
    private boolean error = false;
    private Date lastSuccessTime = null;
    
    /**
     * Set only on merged objects. A non-null, non-empty list means supplier and consumer data
     * disagree.
     */
    List<AccumulatedShadowInfo.AgreementDiscrepancy> discrepancies = null;

    private String pendingErrorString = null;
    private Date lastErrorSetTime = null;
    
    /**
     * True only for objects built from a tuple. The constructors for a single DSA leave it false.
     */
    private boolean isMerged = false;

    /** If true, we know that we're talking to the supplier DSA */
    private boolean isSupplier;

    /**
     * Return an brief general description of the status
     * Provides brief text that can be logged as a single line
     *  
     * See getStatusMessage for a more complete status message
     * 
     * @return description of status
     */
    public String getDescription() {
        // Inconsistency takes precedence over any supplier or consumer status.
        if (isInconsistent()) {
            return "Data from servers is inconsistent";
        }
        if (singleStatus != null) {
            return singleStatus.getDescription();
        }
        if (error) {
            return "Errors reported for this agreement";
        } else {
            return "** Unexpected value **";
        }
    }

    /**
     * Return brief description of status
     * @return status or null
     */
    public AgreementStatus getBestStatus() {
        // Objects for a single DSA always have a status here. A merged object whose sides
        // disagreed has none, so it falls back to its component statuses.
        AgreementStatus status = null;
        if (singleStatus != null) {
            status = singleStatus;
        } else {                    
            if (supplierStatus != null) {
                if (consumerStatus == null) {
                    status = supplierStatus.singleStatus;
                } else {
                    status = BriritixUtil.getLargerEnum(supplierStatus.singleStatus, consumerStatus.singleStatus);
                }
            } else if (consumerStatus != null) {
                status = consumerStatus.singleStatus;
            }
        }
        return status;
    }
    
    
    
    /**
     * Get an appropriate icon for the status
     * @return icon
     */
    public Image getIcon() {
        // Inconsistent data uses the same warning icon as NEVER_UPDATED.
        if (isInconsistent()) {
            return AgreementStatus.NEVER_UPDATED.getIcon();            
        }
        
        if (singleStatus != null) {
            return singleStatus.getIcon();            
        }
        if (error) {
            return AgreementStatus.ERROR_PENDING.getIcon();
        } else {
            return AgreementStatus.ERROR_PENDING.getIcon();
        }   
    }
    
    /**
     * Construct status for a single supplier or consumer DSA
     * 
     * @param connected Whether we're connected
     * @param agreement The agreement
     */
    private OneLineAgreementStatus(boolean connected, ShadowAgreement agreement) {
        // getStatus accepts a null agreement, so a status is set even then. Times and error text
        // then stay null.
        singleStatus = AgreementStatus.getStatus(agreement, connected);
        if (agreement == null) {
            return;
        }
    	// The error text and time are kept only while an error is pending, so the getters return
    	// null otherwise.
    	if (singleStatus == AgreementStatus.ERROR_PENDING) {            
            pendingErrorString = agreement.lastErrorString();
            lastErrorSetTime = agreement.lastErrorTime();
        }
        lastSuccessTime = agreement.lastSuccessTime();        
    }
    
    /**
     * Construct a status for the supplier DSA from the spec. per DSA 
     * 
     * @param agreement The agreement
     * @param connected Whether there is a connection to the supplier DSA
     */
    public OneLineAgreementStatus(SupplierAgreement agreement, boolean connected) {  
        // The shared constructor does not know the DSA's role, so the role is set afterwards.
        this(connected, agreement);
        this.isSupplier = true;        
    }
    
    /**
     * Construct a status for the consumer DSA from the spec. per DSA 
     * 
     * @param agreement The agreement
     * @param connected Whether there is a connection to the consumer DSA
     */
    public OneLineAgreementStatus(ConsumerAgreement agreement, boolean connected) {  
        this(connected, agreement);
        this.isSupplier = false;        
    }
    

    /**
     * Construct status object from pair of status information
     * Both supplierStatus and consumerStatus must be available and not merged
     * 
     * May be displayed as single line status or  
     * used to configure more advanced widget
     * 
     * @param tuple The agreement triple
     */
    public OneLineAgreementStatus(AgreementTuple tuple) {
    	if (tuple == null) {
            throw new NullPointerException("tuple must not be null");
        }
        
        
        this.supplierStatus = AccumulatedShadowInfo.getSupplierStatusSummary(tuple);
        if (this.supplierStatus == null) {
            throw new IllegalArgumentException("no matching supplierStatus for " + tuple);
        }
        this.consumerStatus = AccumulatedShadowInfo.getConsumerStatusSummary(tuple);
        if (this.consumerStatus == null) {
            throw new IllegalArgumentException("no matching consumerStatus for " + tuple);            
        }
        // Both components must describe a single DSA each. Merging an already merged status is
        // rejected.
        if (!supplierStatus.isMerged && !consumerStatus.isMerged) {
            this.isMerged = true;
            this.discrepancies = AccumulatedShadowInfo.checkConsistency(tuple);
            // The merged last success time comes from the supplier side only.
            this.lastSuccessTime = supplierStatus.getLastSuccessTime();
            
            AgreementStatus supplierSingleStatus = supplierStatus.singleStatus;
    		AgreementStatus consumerSingleStatus = consumerStatus.singleStatus;
    		// Equal statuses carry over. If one side has no management connection, the other
    		// side's status is used. Any other disagreement leaves singleStatus null and sets
    		// error; for example, supplier UP_TO_DATE with consumer ERROR_PENDING gives
    		// singleStatus null and error true.
    		if (supplierSingleStatus == consumerSingleStatus) {
    			this.singleStatus = supplierSingleStatus;
    		} else {
    			if (supplierSingleStatus == AgreementStatus.NO_MANAGEMENT_CONNECTION) {
    				this.singleStatus = consumerSingleStatus;
    			} else if (consumerSingleStatus == AgreementStatus.NO_MANAGEMENT_CONNECTION) {
    				this.singleStatus = supplierSingleStatus; 
    			} else {
    			    this.error = true;
    			}
    		}
        } else {
            throw new IllegalArgumentException("supplier and consumer status must not be summarised states");
        }                
    }   
    
    public Date getLastSuccessTime()
    {
        return lastSuccessTime;
    }

    /**
     * Return human-readable description of a single (non-merged) status,
     * for use as part of a merged status message
     * @return string describing status
     */    
    private String getFormattedStatusMessage(boolean supplier) {
    	// Used only on the supplier and consumer components of a merged object, to build one half
    	// of its message.
    	if (isMerged) {
    		throw new IllegalArgumentException("Shouldn't call this method for a 'merged' object");
    	}
    	String party = supplier ? "Supplier" : "consumer";    	
        switch (getSingleStatus()) {
        case ERROR_PENDING:
            return party + " reports \"" + pendingErrorString + "\"";                            
        case NEVER_UPDATED:
            return party + " reports that the agreement has never been updated";
        case NO_MANAGEMENT_CONNECTION:
            String message = "There is no management connection to the " + party.toLowerCase();
            return supplier ? message : message.toLowerCase();
        case SERVER_IGNORANT:
            return party + " has no knowledge about this agreement";                            
        case UP_TO_DATE:
            return party + " reports that the agreement is up to date";            
        default:
            return "";
        }
    }
    
    /**
     * Return human readable description of merged status
     * 
     * @return string
     */
    public String getStatusMessage() {
    	// An object for a single DSA names its party from the role fixed by its public
    	// constructor.
    	if (!isMerged) {
    		String party = this.isSupplier ? "Supplier" : "Consumer";
            switch (getSingleStatus()) {
            case ERROR_PENDING:
                return party + " reports \"" + pendingErrorString + "\"";                            
            case NEVER_UPDATED:
                return party + " reports that the agreement has never been updated";
            case NO_MANAGEMENT_CONNECTION:
                return "There is no management connection to the " + party.toLowerCase();
            case SERVER_IGNORANT:
                return party + " has no knowledge about this agreement";                            
            case UP_TO_DATE:
                return party + " reports that the agreement is up to date";            
            default:
                return party + " reports unknown status : " + getSingleStatus();
            }    		
    	}
        	
    	// Inconsistency overrides whatever the two sides report.
    	if (isInconsistent()) {
    		return "Supplier and consumer have inconsistent information";    		
    	}
    	
    	// Component statuses come from getStatus and are never null, so equals is called on a real
    	// value.
    	AgreementStatus supplierSingleStatus = supplierStatus.singleStatus;
		AgreementStatus consumerSingleStatus = consumerStatus.singleStatus;
		String supplierPendingErrorString = supplierStatus.pendingErrorString;
		String consumerPendingErrorString = consumerStatus.pendingErrorString;
		if (supplierSingleStatus.equals(consumerSingleStatus)) {
			switch(supplierSingleStatus) {
				case UP_TO_DATE:
				    return "Supplier and consumer both report that the agreement is up to date";
				case NEVER_UPDATED:
				    return "Supplier and consumer both report that the agreement has never been updated";
				case NO_MANAGEMENT_CONNECTION:
				    return "No management connection to either supplier or consumer";
				case SERVER_IGNORANT:
				    return "Neither supplier nor consumer knows about this agreement";
				case ERROR_PENDING:
				    if (supplierPendingErrorString.equals(consumerPendingErrorString)) {
				        return "Supplier and consumer both report \"" + supplierPendingErrorString + "\"";
				    } else {
				        return "Supplier reports \"" + supplierPendingErrorString + "\" and consumer reports \"" +
				           consumerPendingErrorString + "\"";
				    }
				default:
				    break;
			}
		}
		
		// When the statuses differ, both sides are described in turn, joined by "; ".
		return supplierStatus.getFormattedStatusMessage(true) + "; " +
        		consumerStatus.getFormattedStatusMessage(false);
		        
    }

    /**
     * Is this a merged supplier/consumer status
     * 
     * @return Whether the status is merged
     */
    public boolean isMerged() {
        return isMerged;
    }


    @Override
    public String toString() {
        return getDescription() + " (" + (isMerged ? "merged" : "not merged") + ")";
    }
    

    /**
     * Checks whether this status implies any kind of error
     * @return Whether errors reported
     */
	public boolean hasErrors() {
        // A merged object reports errors if it is inconsistent or if either side does.
        if (isMerged) {
        	// if merged, check that the same result will also be displayed graphically as an error/warning
            if (isInconsistent()) {
                return true;
            }
            return consumerStatus.hasErrors() || supplierStatus.hasErrors();            
        }
        // Only ERROR_PENDING and SERVER_IGNORANT count as errors. NEVER_UPDATED and
        // NO_MANAGEMENT_CONNECTION do not.
        switch(singleStatus) {
            case ERROR_PENDING:
            case SERVER_IGNORANT:         
                return true;
            default:
                return false;
        }
    }

    /**
     * Get message relating to last error
     * @return message or null if no error
     */
    public String getPendingErrorMessage() {
        return pendingErrorString;
    }

    /**
     * When error message became pending
     * @return time or null
     */
    public Date getPendingErrorTime() {
        return lastErrorSetTime;
    }

    /**
     * Whether data from supplier and consumer is inconsistent
     * @return Whether inconsistent
     */
    public boolean isInconsistent() {
        // A null list, as on objects for a single DSA, and an empty list both mean consistent.
        return discrepancies != null && !discrepancies.isEmpty();
    }

    /**
     * Return the single status for the agreement
     * @return status or null
     */
    public AgreementStatus getSingleStatus() {
        return singleStatus;
    }

    public List<AccumulatedShadowInfo.AgreementDiscrepancy> getDiscrepancies() {
        return discrepancies;
    }
    
    
}
