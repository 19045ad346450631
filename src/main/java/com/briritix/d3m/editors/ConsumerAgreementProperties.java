/*
 * Property page for a shadowing agreement in which this server consumes data from a supplier,
 * built on the shared ShadowAgreementProperties page. addWidgets adds check boxes for whether the
 * supplier masters the data and whether replayed incremental changes are tolerated, plus a
 * Destination GDAM field. The check boxes write straight into the ConsumerAgreement, whose
 * hasChanges drives the page's change state. redisplay loads the agreement into these widgets and
 * titles the page with its prefix and supplier.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ConsumerAgreement;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class ConsumerAgreementProperties extends ShadowAgreementProperties {
    private ConsumerAgreement consumerAgreement;
    private Button masterButton; 
    private Button replayButton;
    private Text gdamText;
    private static final String supplierIsMasterTT= "Indicates whether the supplier of this agreement is mastering the information, or is itself shadowing it from elsewhere";
    private static final String permitReplayTT = "Whether the consumer should attempt to tolerate replayed incremental changes. This is required to support consuming from older Directory Servers and should not otherwise be used.";
    private static final String destinationGdamTT = "The database which is used to hold the shadowed data";
    
    public ConsumerAgreementProperties(D3MEditor<?> d3mEditor) {
        super(d3mEditor);
    }
    
    void addWidgets(){
        masterButton =Widgets.createCheckButton(attributesComposite, "Supplier is master", false);
        masterButton.setToolTipText(supplierIsMasterTT);
        masterButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                // Writes into the agreement at once, so hasChanges in updateEditor sees the new
                // value.
                consumerAgreement.setSupplierMaster(masterButton.getSelection());
                updateEditor();
            }
        });
        
        replayButton = Widgets.createCheckButton(attributesComposite, "Permit incremental replay", false);
        replayButton.setToolTipText(permitReplayTT);
        replayButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                consumerAgreement.setPermitIncrReplay(replayButton.getSelection());
                updateEditor();
            }
        });
        
        gdamText = Widgets.createPair(attributesComposite, false, "Destination GDAM", null);
        gdamText.setToolTipText(destinationGdamTT);
    }
    
    protected void updateEditor() {
        // Validity is always reported as true here; the shared page's updateEditor runs
        // afterwards.
        setChanges(consumerAgreement.hasChanges(), true);
        super.updateEditor();
    }
    
    void redisplay() {
        // The shared agreement is cast to its consumer type before anything else, so the listeners
        // and updateEditor act on the agreement being shown.
        consumerAgreement = (ConsumerAgreement)this.shadowAgreement;
        super.redisplay();
        // Title and subtitle read as one sentence: "Consuming <prefix>..." followed by "...from
        // <supplier DN>".
        setTitle("Consuming " + shadowAgreement.getShadowPrefix().toString() +"...", "..."+ "from " + D3MUtil.convertDnToStr(shadowAgreement.getPeer()));
        masterButton.setSelection(D3MUtil.convertBooleanToPrimitive(consumerAgreement.getSupplierMaster()));
        replayButton.setSelection(D3MUtil.convertBooleanToPrimitive(consumerAgreement.getPermitIncrReplay()));
        gdamText.setText(D3MUtil.convertDnToStr(consumerAgreement.getSubtreeReference()));
        // Passes true to the editor together with a label naming the agreement ID, the shadow
        // prefix and the supplier.
        d3mEditor.removableSelected(true, "Consumer Agreement" +" (ID: "+ shadowAgreement.getAgreementID()+", Shadow Prefix: "+ shadowAgreement.getShadowPrefix()+", Supplier: "+shadowAgreement.getPeer()+")");
    }

}
