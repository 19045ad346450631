// Stand-in for the maker's absent X.509 dialog library: shows one certificate verification result (outcome, reason, path) in a JFace Dialog.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.swig.VerifyResult;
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

public class ShowCertVerificationResultDialog extends Dialog {
	private final VerifyResult result;

	public ShowCertVerificationResultDialog(Shell parent, VerifyResult result) {
		super(parent);
		this.result = result;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Certificate Verification Result");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;
		label(composite, "Certificate:");
		label(composite, result.getCertificate().getSubjectDN());
		label(composite, "Result:");
		label(composite, result.failed() ? "Verification failed" : "Verified");
		label(composite, "Details:");
		Text message = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, false);
		messageData.widthHint = 460;
		message.setLayoutData(messageData);
		message.setText(result.getMessage());
		final List<SSLCertificate> path = result.getCertificatePath();
		if (!path.isEmpty()) {
			label(composite, "Certification path:");
			final org.eclipse.swt.widgets.List pathList = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			pathList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			for (SSLCertificate cert : path) {
				pathList.add(cert.getSubjectDN());
			}
			final Text details = ShowCertificateDialog.detailsText(composite, ShowCertificateDialog.describe(path.get(0)));
			((GridData) details.getLayoutData()).horizontalSpan = 2;
			pathList.select(0);
			pathList.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int index = pathList.getSelectionIndex();
					if (index >= 0) {
						details.setText(ShowCertificateDialog.describe(path.get(index)));
					}
				}
			});
		} else {
			Text details = ShowCertificateDialog.detailsText(composite, ShowCertificateDialog.describe(result.getCertificate()));
			((GridData) details.getLayoutData()).horizontalSpan = 2;
		}
		return composite;
	}

	private static void label(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text == null ? "" : text);
	}
}
