// Stand-in for the maker's absent X.509 dialog library: shows an identity (its key and certificate chain) in a JFace Dialog.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.SSLCertificate;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ShowCertWithKeyObjectDialog extends Dialog {
	private final CertWithKeyObject identity;

	public ShowCertWithKeyObjectDialog(Shell parent, CertWithKeyObject identity) {
		super(parent);
		this.identity = identity;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Identity");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;
		if (identity instanceof PKCS12Reader) {
			label(composite, "File:");
			label(composite, ((PKCS12Reader) identity).getFilename());
		}
		label(composite, "Private key:");
		label(composite, ShowCertificateDialog.describeKey(identity.getFirstSslKey()));
		label(composite, "Certificate chain:");
		final org.eclipse.swt.widgets.List chainList = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		chainList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		final List<SSLCertificate> chain = identity.getCertificateChain();
		for (SSLCertificate cert : chain) {
			chainList.add(cert.getSubjectDN());
		}
		final Text details = ShowCertificateDialog.detailsText(composite, ShowCertificateDialog.describe(chain.get(0)));
		((GridData) details.getLayoutData()).horizontalSpan = 2;
		chainList.select(0);
		chainList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = chainList.getSelectionIndex();
				if (index >= 0) {
					details.setText(ShowCertificateDialog.describe(chain.get(index)));
				}
			}
		});
		return composite;
	}

	private static void label(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text == null ? "" : text);
	}
}
