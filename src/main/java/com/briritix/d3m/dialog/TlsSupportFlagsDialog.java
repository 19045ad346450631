/*
 * Lets the user choose TLS support flags with one check box per TLS_SUPPORT_FLAGS constant, and
 * turns the choices into a DSE.TLSSupportFlags value. createDialogArea ticks each box whose bit is
 * set in the flags given to the constructor, and records the state of every box in
 * tlsSupportFlagsMap. Each toggle updates the map and rebuilds the flags from all of its entries.
 * Callers read the result through getDsaTlsSupportFlags after the dialog closes.
 */
package com.briritix.d3m.dialog;

import com.briritix.asn.BitString;
import com.briritix.asn.modules.DSE;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CryptoUtils.TLS_SUPPORT_FLAGS;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TlsSupportFlagsDialog extends Dialog{
    private DSE.TLSSupportFlags dsaTlsSupportFlags;
    /**
     * Holds the checked state of every flag, seeded for all constants in createDialogArea, so a
     * rebuild after one toggle still includes the flags left untouched.
     */
    private Map<TLS_SUPPORT_FLAGS, Boolean> tlsSupportFlagsMap = new EnumMap<CryptoUtils.TLS_SUPPORT_FLAGS, Boolean>(TLS_SUPPORT_FLAGS.class);
    public TlsSupportFlagsDialog(Shell shell, DSE.TLSSupportFlags dsaTlsSupportFlags) {
        super(shell);
        this.dsaTlsSupportFlags = dsaTlsSupportFlags;
    }
    /**
     * Returns the constructor's object until a box is toggled, then a newly built value, or null
     * when no box is checked.
     */
    public DSE.TLSSupportFlags getDsaTlsSupportFlags() {
        return dsaTlsSupportFlags;
    }
    @Override
    protected void configureShell(Shell newShell)  {
        super.configureShell(newShell);
        newShell.setText("TLS Support Flags");
    }
    @Override
    protected Control createDialogArea(Composite parent)  {
        Composite composite = (Composite)super.createDialogArea(parent);
        final GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        for (final TLS_SUPPORT_FLAGS tsf : TLS_SUPPORT_FLAGS.values()) {
            Button sfButton = new Button(composite, SWT.CHECK);
            // A null input starts with every box cleared; otherwise each box follows the bit
            // numbered by its constant's getValue.
            if(dsaTlsSupportFlags != null && dsaTlsSupportFlags.getValue().getBit(tsf.getValue())) {
                sfButton.setSelection(true);
            }
            sfButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    tlsSupportFlagsMap.put(tsf, sfButton.getSelection());
                    computeTlsSupportFlags();
                }
            });
            sfButton.setText(tsf.getText());
            sfButton.setToolTipText(tsf.getDescriptionText());
            tlsSupportFlagsMap.put(tsf, sfButton.getSelection());
        }
        return composite;
    }
    private void computeTlsSupportFlags() {
        boolean noFlags = true;
        // Starts from an empty BitString so unchecked flags end up as cleared bits; with the
        // constants whose getValue are 1 and 3 checked, only bits 1 and 3 are set.
        dsaTlsSupportFlags = new DSE.TLSSupportFlags(new BitString());
        for (TLS_SUPPORT_FLAGS flag : TLS_SUPPORT_FLAGS.values()) {
            Boolean enabled = tlsSupportFlagsMap.get(flag);
            if(enabled != null && enabled) {
                noFlags = false;
                dsaTlsSupportFlags.value.setBit(flag.getValue(), true);
            }
        }
        if(noFlags) {
            // if none of the flags is true set to null
            dsaTlsSupportFlags = null;
        }
    }
}
