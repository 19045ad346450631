/*
 * Base class for the shadow agreement wizard pages; each page implements updateInfo to refresh
 * itself from wizard state.
 */
package com.briritix.d3m.wizard;

import org.eclipse.jface.wizard.WizardPage;

public abstract class ShadowAgreementPage extends WizardPage {
    protected ShadowAgreementPage(String pageName) {
        super(pageName);
    }

    abstract void updateInfo();
}
