/*
 * Wizard page that sets how the shadow agreement authenticates against the peer DSA, using an
 * AuthModesComposite limited to the modes allowed for DISP. Whenever the editor reports a change
 * and its input is valid, a PeerAuthData is built from the chosen mode and the simple bind
 * password and handed to the wizard. Page completeness simply mirrors the editor's validity. X.509
 * is offered only when the consumer's existing session reports strong authentication support.
 * createControl must run before isPageComplete or updateInfo, because both read the editor it
 * creates.
 */
package com.briritix.d3m.wizard;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContextManager;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.Protocol;
import com.briritix.dsapigui.widgets.AuthModesComposite;
import com.briritix.util.IChangeListener;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ShadowAgreementAuthPage extends ShadowAgreementPage {
    private ShadowAgreementWizard wizard = null;
    private boolean isStrongAuthSupported = false;

    private AuthModesComposite dispEditor;

    public ShadowAgreementAuthPage(DN consumerDN) {
        super("ShadowAgreementAuthPage");
        this.setTitle("Peer authentication");
        this.setDescription("Specify how to authenticate with the peer DSA");
        // Evaluated once, from the consumer DSA's existing session at construction time, and
        // applied to the editor in createControl.
        isStrongAuthSupported = D3MUtil.isStrongAuthSupported(DSAContextManager.getExistingSession(consumerDN));
    }

    @Override
    public void createControl(Composite parent) {
        wizard = (ShadowAgreementWizard) getWizard();
        Composite group = com.briritix.d3m.widgets.Widgets.createGeneralComposite(parent);
        setControl(group);
        dispEditor = new AuthModesComposite(group,
                SWT.NONE,
                "Password",
                "Bind password to use for authentication against the peer",
                ConfigUtil.getAllowedModes(Protocol.DISP),
                "Configure peer authentication");
        dispEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        dispEditor.setUpdateListener(new IChangeListener() {
            @Override
            public void updateOccurred() {
                // With invalid input the wizard keeps the last auth data it received, and only
                // page completeness is refreshed.
                if (dispEditor.isValid()) {
                    PeerAuthData authData =
                            new PeerAuthData(dispEditor.getPeerAuthMode(),
                            dispEditor.getSimpleBindPassword()
                            );

                    wizard.setAuthDataFromPage(authData);
                }
                setPageComplete(isPageComplete());
            }
        });
        dispEditor.setX509Enabled(isStrongAuthSupported);
    }

    @Override
    public boolean isPageComplete() {
        if (dispEditor.isValid()) {
            return true;
        }
        return false;
    }

    @Override
    void updateInfo() {
        setPageComplete(isPageComplete());
    }

    @Override
    public IWizardPage getPreviousPage() {
        // The wizard decides which page comes before this one; JFace's recorded previous page is
        // used only when the wizard returns null.
        ShadowAgreementPage page = wizard.getPreviousPage(this);
        if(page != null) {
            return page;
        }
        return super.getPreviousPage();
    }
}
