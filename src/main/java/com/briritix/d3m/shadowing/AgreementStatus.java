/*
 * Sorts a shadow agreement into one of five display states, each carrying a fixed description and
 * SWT icon. getStatus chooses the state from whether the agreement exists, whether there is a
 * management connection, and how the last success and last error times compare.
 */
package com.briritix.d3m.shadowing;

import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.config.ShadowAgreement;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

/**
 * Possible states for OneLineAgreementStatus
 */
public enum AgreementStatus {
    UP_TO_DATE("Agreement is up to date",  D3MImages.dsaOnlineIcon), 
    NEVER_UPDATED("Agreement has never been updated",  D3MImages.agreementWarningIcon), 
    NO_MANAGEMENT_CONNECTION("No management connection",  D3MImages.dsaUnknownIcon), 
    /**
     * SERVER_IGNORANT and ERROR_PENDING share the offline icon, so only their descriptions tell
     * them apart.
     */
    SERVER_IGNORANT("The server has no knowledge of this agreement",  D3MImages.dsaOfflineIcon), 
    ERROR_PENDING("Error reported for this agreement",  D3MImages.dsaOfflineIcon);
    
    public String getDescription()
	{
		return description;
	}
	public Image getIcon()
	{
		return icon;
	}
	private String description;
	private Image icon;
	
	AgreementStatus(String description, Image icon)
	{
		this.description = description;
		this.icon = icon;
	}
	
    /**
     * Get the main status information for the agreement
     *  
     * @param agreement The agreement information
     * @param connected Whether we have a management connection for this agreement
     * @return Status
     */
    public static AgreementStatus getStatus(ShadowAgreement agreement, boolean connected) {
        // With no agreement, the connection flag alone decides: a connected server lacking it is
        // ignorant, otherwise we cannot ask.
        if (agreement  == null) {
            if (connected) {
                return SERVER_IGNORANT;
            } else {
                return NO_MANAGEMENT_CONNECTION;
            }
        }
        Date lastErrorTime = agreement.lastErrorTime();
        Date lastSuccessTime = agreement.lastSuccessTime();

        if (lastSuccessTime == null) {
            if (lastErrorTime == null) {                    
                return AgreementStatus.NEVER_UPDATED;
            } else {
                return ERROR_PENDING;
            }
        } else {
            // Success must be strictly later than the last error, so equal timestamps give
            // ERROR_PENDING.
            if (lastErrorTime == null || lastSuccessTime.after(lastErrorTime)) {
                return UP_TO_DATE;
            } else {
                return ERROR_PENDING;
            }
        }        
    }    
}
