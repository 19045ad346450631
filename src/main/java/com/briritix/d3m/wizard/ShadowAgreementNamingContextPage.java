/*
 * Wizard page where the agreement's shadow prefix (its naming context) is chosen. The combo lists
 * the supplier's naming contexts, excluding those already on the consumer and the configuration
 * DN. In consumer mode the combo is editable. Each edit is parsed into a DN, stored in the wizard
 * and checked against both lists, and a DelayCheck then asks the consumer in the background
 * whether an entry already exists at that DN. Warning labels, created only in consumer mode, show
 * whether the wizard will still create the self and peer agreements. updateInfo rebuilds the combo
 * and is first called from createControl.
 */
package com.briritix.d3m.wizard;

import com.briritix.d3m.DSAContextManager;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.Schema;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.DSEType;
import com.briritix.dsapigui.ParallelThread;
import com.briritix.swt.DelayCheck;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * ShadowAgreementNamingContextPage Specify the Naming Context. Either select
 * one of the naming contexts that exists on the supplier, or type in the DN of
 * a naming context which the supplier may not currently be advertising.
 *
 */
public class ShadowAgreementNamingContextPage extends ShadowAgreementPage {
    private ShadowAgreementWizard wizard = null;
    private Combo prefixCombo;
    private VLabel selfWarnImgLabel = null;
    private VLabel selfWarnLabel = null;
    private VLabel peerWarnImgLabel = null;
    private VLabel peerWarnLabel = null;
    /**
     * Fixed at construction: true makes the combo editable, adds the explanation and the warning
     * labels, and enables the consumer-side checks.
     */
    private final boolean isConsumer;

    /**
     * Last successfully parsed prefix. Invalid edits do not clear it, so updateInfo can reselect
     * it or restore it as text.
     */
    private DN prefixDN = null;
    /**
     * The only input to isPageComplete. It is set true at the start of every edit and cleared by
     * errorCombo.
     */
    private boolean isPrefixStateValid = false;

    private List<DN> consumerNCList = null;
    private List<DN> supplierNCList = null;

    /**
     * Background existence check, started after each valid consumer edit and cancelled by
     * errorCombo whenever the prefix becomes invalid.
     */
    private DelayCheck dc;

    private final String tooltipStr;

    public ShadowAgreementNamingContextPage(boolean isConsumer) {
        super("ShadowAgreementNamingContextPage");
        this.isConsumer = isConsumer;
        this.tooltipStr = "Please select" + (this.isConsumer ? "/enter" : "") + " a naming context";
        this.setTitle("Specify the Naming Context");
        this.setDescription(
                "The agreement will "
                        + (this.isConsumer ? "consume" : "supply")
                        + " information from a specific naming context");
    }

    @Override
    public void createControl(Composite parent) {
        wizard = (ShadowAgreementWizard) this.getWizard();

        dc = new DelayCheck() {
            @Override
            public void run() {
                // The prefix is captured before the query so that the foreground step can drop
                // results for a prefix the user has since changed.
                final DN searchDN = wizard.getShadowPrefix();
                if (SWTUtil.isWidgetThere(prefixCombo) && searchDN != null) {
                    new ParallelThread() {
                        DSEType dseType;

                        @Override
                        public void background() throws DSAPIException {
                            dseType =
                                    ConfigUtil.getManageDSEType(
                                            DSAContextManager.getExistingSession(wizard.getConsumerDN()),
                                            searchDN);
                        }

                        @Override
                        public void foreground() {
                            // All three checks matter: the combo may have been disposed, the
                            // prefix may have changed while the query ran, and only a DSE carrying
                            // the ENTRY flag counts as an existing DN.
                            if (SWTUtil.isWidgetThere(ShadowAgreementNamingContextPage.this.prefixCombo) &&
                                    searchDN.equals(wizard.getShadowPrefix()) &&
                                    dseType.hasFlag(DSEType.Flag.ENTRY)) {

                                wizard.setDnExists(true);
                                displayWarning();
                            }
                        }

                        @Override
                        public boolean exception(Exception exc) {
                            // Returns true only for a DSAPIException. No failure path here sets
                            // any wizard flag.
                            if (exc instanceof DSAPIException) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }.start(true);
                }
            }
        };

        // layout the page
        Composite group = com.briritix.d3m.widgets.Widgets.createGeneralComposite(parent);
        setControl(group);

        // description label
        if (isConsumer) {
            com.briritix.d3m.widgets.Widgets
                    .createLabel(
                            group,
                            "Either select one of the naming contexts that exists on the supplier, or type in the DN "
                                    +
                                    "of a naming context which the supplier may not currently be advertising.");
        }

        // naming context combo where type either editable or readOnly
        prefixCombo =
                isConsumer ? com.briritix.d3m.widgets.Widgets.createEditableCombo(group,
                        "Naming context :") : com.briritix.d3m.widgets.Widgets.createCombo(
                        group, "Naming context :");

        prefixCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                prefixModification();
            }
        });

        if (isConsumer) {
            selfWarnImgLabel = com.briritix.d3m.widgets.Widgets.createImage(group, false);
            selfWarnLabel = com.briritix.d3m.widgets.Widgets.createRightLabel(group, "");

            peerWarnImgLabel = com.briritix.d3m.widgets.Widgets.createImage(group, false);
            peerWarnLabel = com.briritix.d3m.widgets.Widgets.createRightLabel(group, "");

            selfWarnLabel
                    .setText("Consumer agreement will not be created because DN already exists on consumer.");
            peerWarnLabel
                    .setText("Consumer agreement will not be created because configuration data of peer can not be read.");

            selfWarnImgLabel.setVisible(false);
            selfWarnLabel.setVisible(false);

            peerWarnImgLabel.setVisible(false);
            peerWarnLabel.setVisible(false);
        }

        updateInfo();
    }

    /*
     * Shows or hides the peer and self warnings depending on whether the
     * wizard will create the respective agreements.
     */
    private void displayWarning() {
        // In supplier mode the warning labels are never created, so this check makes the method do
        // nothing there; checking the self label covers all four.
        if (!SWTUtil.isWidgetThere(selfWarnLabel)) {
            return;
        }

        String warning = wizard.getPeerText();
        boolean createVisibility = wizard.getCreatePeerAgreement();

        // The text is replaced only when the warning is shown, so a hidden label keeps its
        // previous message.
        if (!createVisibility) {
            peerWarnLabel.setText(warning);
        }
        peerWarnImgLabel.setVisible(!createVisibility);
        peerWarnLabel.setVisible(!createVisibility);

        warning = wizard.getSelfText();
        createVisibility = wizard.getCreateSelfAgreement();

        if (!createVisibility) {
            selfWarnLabel.setText(warning);
        }
        selfWarnImgLabel.setVisible(!createVisibility);
        selfWarnLabel.setVisible(!createVisibility);
    }

    private void prefixModification() {
        // Starts by assuming the prefix is valid and clearing error styling; each failing check
        // below reverses this through errorCombo.
        isPrefixStateValid = true;
        prefixCombo.setToolTipText("");
        SWTUtil.showErrorColors(prefixCombo, false, false);

        if (isConsumer) {
            // Reset before the checks so that an absent flag left over from the previous prefix
            // cannot drive the warnings.
            wizard.setDnAbsent(false);
        }
        displayWarning();

        if (prefixCombo.getText().length() == 0) {
            // An empty entry is invalid; errorCombo also clears the wizard's prefix and cancels
            // any pending check.
            isPrefixStateValid = errorCombo(prefixCombo, tooltipStr);
        } else {
            try {
                prefixDN = new DN(prefixCombo.getText());
                // The prefix is stored before the consumer checks, so a prefix that already exists
                // on the consumer is set briefly and then cleared again by errorCombo.
                wizard.setShadowPrefix(prefixDN);
                if (isConsumer) {
                    if (consumerNCList.contains(prefixDN)) {
                        isPrefixStateValid =
                                errorCombo(prefixCombo, "Naming context exists on consumer");
                    } else {
                        // A prefix is marked absent only when a supplier session exists to compare
                        // against. For example, if the supplier lists o=A and the user types o=B
                        // while a supplier session is open, dnAbsent becomes true.
                        if (!supplierNCList.contains(prefixDN) &&
                                DSAContextManager.getExistingSession(wizard.getSupplierDN()) != null) {
                            wizard.setDnAbsent(true);
                        }
                        // Cleared here; the background check started next may set it again.
                        wizard.setDnExists(false);
                        displayWarning();
                        dc.start();
                    }
                }
            } catch (BadDNException e1) {
                // Text that cannot be parsed shows the parser's message as the tooltip.
                isPrefixStateValid = errorCombo(prefixCombo, e1.getLocalizedMessage());
            }
        }
        setPageComplete(isPageComplete());
    }

    @Override
    void updateInfo() {

        // item 0 is the empty entry
        int index = 1;
        // selectedIndex stays 0 unless a listed context equals prefixDN. index counts combo items,
        // starting after the empty entry at position 0.
        int selectedIndex = 0;

        prefixCombo.removeAll();
        prefixCombo.add("");

        /*
         * list of consumer naming contexts
         */
        consumerNCList = new ArrayList<DN>();
        // Only consumer mode looks up the consumer's contexts; in supplier mode the empty list
        // filters nothing out.
        if (isConsumer) {
            consumerNCList =
                    DSAContextManager.getExistingSession(wizard.getConsumerDN()).getNamingContexts();
        }

        /*
         * list of supplier naming contexts
         */
        supplierNCList = new ArrayList<DN>();
        BriritixDirectorySession session =
                DSAContextManager.getExistingSession(wizard.getSupplierDN());
        // Without a supplier session the combo holds only the empty entry.
        if (session != null) {
            supplierNCList = session.getNamingContexts();

            for (final DN dn : supplierNCList) {
                // skip contexts already on the consumer and the config DN
                if (!consumerNCList.contains(dn) && !dn.equals(Schema.d3ConfigDN)) {
                    prefixCombo.add(dn.toString());
                    if (prefixDN != null) {
                        if (BriritixUtil.checkEqualsWhenNull(prefixDN, dn)) {
                            selectedIndex = index;
                        }
                    }
                    ++index;
                }
            }
        }

        // index equals the item count including the empty entry. For example, three supplier
        // contexts, one of which already exists on the consumer, give index 3.
        prefixCombo.setVisibleItemCount(index);
        if (selectedIndex != 0) {
            prefixCombo.select(selectedIndex);
        } else if (prefixDN != null) {
            prefixCombo.setText(prefixDN.toString());
        } else {
            prefixCombo.select(0);
        }

        prefixCombo.setToolTipText(tooltipStr);
    }

    @Override
    public boolean isPageComplete() {
        if (!isPrefixStateValid) {
            return false;
        }
        return true;
    }

    private boolean errorCombo(Combo control, String errStr) {
        control.setToolTipText(errStr);
        SWTUtil.showErrorColors(control, true, false);
        // Clearing the prefix means pages that read it from the wizard see null instead of a
        // rejected value.
        wizard.setShadowPrefix(null);
        dc.cancel();
        return false;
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
