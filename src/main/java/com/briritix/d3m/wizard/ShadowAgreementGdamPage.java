/*
 * Wizard page for choosing the GDAM database that consumed shadow data is copied into, either an
 * existing one or a newly created one, through a GDAMSelector. updateInfo reads the consumer's
 * managed session. If a consumer agreement for the current supplier and shadow prefix already
 * references a GDAM, the selector is given that GDAM. Otherwise it is opened with both flags true
 * and the last remembered name. isPageComplete both reports the selection and publishes it to the
 * wizard, so every completeness check also updates the wizard's selected GDAM.
 */
package com.briritix.d3m.wizard;

import com.briritix.d3m.DSAContextManager;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.GDAMSelector;
import com.briritix.dsapigui.widgets.UpdateListener;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * ShadowAgreementGdamPage which allows the user to select an existing GDAM or
 * create a new one
 *
 */
public class ShadowAgreementGdamPage extends ShadowAgreementPage {
    private ShadowAgreementWizard wizard = null;
    private GDAMSelector gdamSelector;
    /**
     * Name of the last non-null selection, used by updateInfo to preselect it when the selector is
     * reset; null until something is chosen.
     */
    private String gdamName = null;

    public ShadowAgreementGdamPage() {
        super("ShadowAgreementGdamPage");
        setTitle("Shadow database");
        setDescription(
                "Please choose a GDAM database that the consumed shadow data will be copied to. "
                        +
                        "You can create a new GDAM or select an existing empty one.");
    }

    @Override
    public void createControl(Composite parent) {
        wizard = (ShadowAgreementWizard) this.getWizard();

        Composite group = com.briritix.d3m.widgets.Widgets.createGeneralComposite(parent);
        setControl(group);

        // create a gdam selector for choosing an existing gdam or creating a
        // new one
        gdamSelector = new GDAMSelector(group, SWT.NONE);
        gdamSelector.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        gdamSelector.addUpdateListener(new UpdateListener() {

            @Override
            public void updated(boolean gdamAdded) {
                // Uses the selector's own added flag rather than the callback argument.
                wizard.setGDAMAdded(gdamSelector.getGDAMAdded());
                setPageComplete(isPageComplete());
            }
        });
    }

    @Override
    public boolean isPageComplete() {
        // Without a managed consumer session there is nothing to choose from, so this page does
        // not block the wizard.
        if (DSAContextManager.getExistingManagedSession(wizard.getConsumerDN()) == null) {
            return true;
        }

        GDAMEntry selectedGdam = gdamSelector.getGDAM();
        if (selectedGdam != null) {
            gdamName = selectedGdam.getName();
        }
        // Also called with null, which clears any earlier selection held by the wizard.
        wizard.setSelectedGdam(selectedGdam);

        return selectedGdam != null;
    }

    @Override
    void updateInfo() {

        BriritixDirectorySession session =
                DSAContextManager.getExistingManagedSession(wizard.getConsumerDN());
        if (session == null) {
            return;
        }

        // finds the consumer agreement from the supplier for the shadow
        // prefix, then looks up the gdam for its subtree reference.
        ConsumerAgreement ca = session.getConfigManager().getShadowManager()
                .getConsumer(wizard.getSupplierDN(), wizard.getShadowPrefix());

        if (ca != null) {
            DN subtreeRef = ca.getSubtreeReference();
            if (subtreeRef != null) {
                GDAMEntry gdam = session.getConfigManager().getGdamManager().get(subtreeRef);
                if (gdam != null) {
                    // An existing agreement already names its GDAM, so the selector gets that name
                    // with both flags false. Every other path falls through to the call below,
                    // with both flags true and the remembered name.
                    gdamSelector.setSessionDetails(session, false, false, gdam.getName());
                    setPageComplete(isPageComplete());

                    return;
                }
            }
        }

        gdamSelector.setSessionDetails(session, true, true, gdamName);
        setPageComplete(isPageComplete());
    }

    @Override
    public IWizardPage getNextPage() {
        // The wizard chooses the next page first; JFace's default order is only the fallback.
        ShadowAgreementPage page = wizard.getNextPage(this);
        if (page != null) {
            return page;
        }
        return super.getNextPage();
    }
}
