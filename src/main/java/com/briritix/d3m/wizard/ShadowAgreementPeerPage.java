/*
 * Wizard page for choosing the peer DSA of a shadow agreement: the supplier when the wizard runs
 * for a consumer, otherwise the consumer. Each selection made in the AccessPointDSAEditor is
 * written to the wizard. A background task then opens a session to the peer and, on the supplier
 * side, checks whether the shadow prefix already exists there as an entry, after which the warning
 * label is refreshed from the wizard's peer text. updateInfo gives the editor a set of DNs
 * collected from existing supplier agreements for the same prefix and from the failover group.
 */
package com.briritix.d3m.wizard;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.DSAContextManager;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.FailoverEntry;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.DSEType;
import com.briritix.dsapigui.ParallelThread;
import com.briritix.dsapigui.widgets.AccessPointDSAEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ShadowAgreementPeerPage extends ShadowAgreementPage {
    private ShadowAgreementWizard wizard = null;
    private AccessPointDSAEditor apdEditor;
    private VLabel warnImgLabel;
    private VLabel warnLabel;
    /**
     * True when the wizard is creating the consumer side, in which case the peer chosen here is
     * the supplier.
     */
    private boolean isConsumer;
    /**
     * The DSA on whose side the wizard runs. It is passed to the editor and, on the supplier side,
     * its configuration is read in updateInfo.
     */
    private DN selfDN;
    /**
     * Null until a peer is chosen. The background callbacks compare against it to drop results for
     * a selection that has since changed.
     */
    private DN peerDN = null;

    public ShadowAgreementPeerPage(boolean isConsumer) {
        super("ShadowAgreementPeerPage");
        this.isConsumer = isConsumer;
        this.setTitle("Select " + (isConsumer ? "Supplier" : "Consumer"));
        this.setDescription(
                "Select the DSA which is the " + (isConsumer ? "Supplier" : "Consumer") +
                        " for this agreement");
    }

    @Override
    public void createControl(Composite parent) {
        wizard = (ShadowAgreementWizard) this.getWizard();

        selfDN = isConsumer ? wizard.getConsumerDN() : wizard.getSupplierDN();

        Composite group = com.briritix.d3m.widgets.Widgets.createGeneralComposite(parent);
        setControl(group);

        // Create the new APD editor
        AccessPointDSAEditor.APDEOptions options = new AccessPointDSAEditor.APDEOptions();
        options.setSelfDN(selfDN);

        apdEditor = new AccessPointDSAEditor(group, SWT.NONE, options);
        apdEditor.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        apdEditor.addUpdateListener(new UpdateListener() {

            @Override
            public void updated(boolean apChanged) {
                peerSelection(apdEditor.getAccessPoint());

                // This page never clears the modified flag once it is set, so a later unmodified
                // update cannot undo it.
                if (!wizard.getBPLModified()) {
                    wizard.setBPLModified(apdEditor.getBPLModified());
                }
            }
        });

        com.briritix.d3m.widgets.Widgets.createLabel(group, "");

        warnImgLabel = com.briritix.d3m.widgets.Widgets.createImage(group, false);
        warnLabel = com.briritix.d3m.widgets.Widgets.createRightLabel(group, "");

        warnLabel
                .setText("Consumer agreement will not be created because configuration data of peer can not be read.");

        warnImgLabel.setVisible(false);
        warnLabel.setVisible(false);

        updateInfo();
    }

    private void displayWarning() {
        if (!SWTUtil.isWidgetThere(warnLabel)) {
            return;
        }

        String warning = wizard.getPeerText();
        boolean createVisibility = wizard.getCreatePeerAgreement();

        if (!createVisibility) {
            warnLabel.setText(warning);
        }
        warnImgLabel.setVisible(!createVisibility);
        warnLabel.setVisible(!createVisibility);
    }

    private void peerSelection(AccessPoint peerAp) {
        peerDN = peerAp != null ? peerAp.getName() : null;

        // Clearing the selection hides the warning and marks the page incomplete without
        // contacting any DSA.
        if (peerDN == null) {
            warnImgLabel.setVisible(false);
            warnLabel.setVisible(false);
            setPageComplete(isPageComplete());
            return;
        }
        if (isConsumer) {
            wizard.setSupplierDN(peerDN);
        } else {
            wizard.setConsumerDN(peerDN);
        }

        // On the supplier side the peer is the consumer, so the existing-DN flag is reset before
        // the background check gets a chance to set it again.
        if (!isConsumer) {
            wizard.setDnExists(false);
        }

        new ParallelThread() {
            // Field initialisers run when the task is created, capturing the prefix and the peer
            // as they were at selection time.
            DN searchDN = wizard.getShadowPrefix();
            DN selectedDN = peerDN;
            DSEType dseType = null;
            BriritixDirectorySession peerSession = null;

            @Override
            public void background() throws D3MException, DSAPIException {

                peerSession = DSAContextManager.getSession(selectedDN, true);

                // Only the supplier side queries the peer for the prefix. The session is opened on
                // both sides, so a failure on either side reaches the exception handler.
                if (peerSession != null && !isConsumer) {
                    dseType = ConfigUtil.getManageDSEType(peerSession, searchDN);
                }
            }

            @Override
            public void foreground() {
                if (!selectedDN.equals(peerDN)) {
                    // the peer selection changed while this call was running
                    return;
                }

                // The flag is set only if the prefix is unchanged and the DSE carries the ENTRY
                // flag. dseType stays null on the consumer side, so the flag is never set there.
                if (searchDN != null && searchDN.equals(wizard.getShadowPrefix()) &&
                        dseType != null && dseType.hasFlag(DSEType.Flag.ENTRY)) {
                    wizard.setDnExists(true);
                }
                displayWarning();
            }

            @Override
            public boolean exception(Exception exc) {
                if (exc instanceof D3MException || exc instanceof DSAPIException) {
                    // A failure refreshes the warning only if the selection it belongs to is still
                    // the current one.
                    if (selectedDN.equals(peerDN)) {
                        displayWarning();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }.start(true);

        // Runs without waiting for the background task, because completeness depends only on
        // peerDN.
        setPageComplete(isPageComplete());
    }

    @Override
    public boolean isPageComplete() {
        if (peerDN == null) {
            return false;
        }
        return true;
    }

    @Override
    void updateInfo() {
        Set<DN> localList = new HashSet<DN>();
        // Only the supplier side collects DNs; the consumer side passes an empty set.
        if (!isConsumer) {
            ConfigManager configManager =
                    DSAContextManager.getExistingSession(selfDN).getConfigManager();

            DN shadowPrefix = wizard.getShadowPrefix();
            if (shadowPrefix != null) {
                for (final SupplierAgreement supAgree : configManager
                        .getShadowManager().getSupplier()) {
                    // For example, with prefix o=A and agreements to peer X (o=A) and peer Y
                    // (o=B), only X is added.
                    if (supAgree.getShadowPrefix().equals(shadowPrefix)) {
                        localList.add(supAgree.getPeer());
                    }
                }
            }

            // Failover group members are added as well, and the set removes duplicates shared with
            // the agreement peers.
            FailoverEntry failEntry = configManager.getFailoverManager().getFailoverEntry();
            if (failEntry != null) {
                for (final DN memberDN : failEntry.getFailoverGroupList()) {
                    localList.add(memberDN);
                }
            }
        }

        apdEditor.createDsaList(localList);
    }

    @Override
    public IWizardPage getNextPage() {
        ShadowAgreementPage page = wizard.getNextPage(this);
        if (page != null) {
            return page;
        }
        return super.getNextPage();
    }
}
