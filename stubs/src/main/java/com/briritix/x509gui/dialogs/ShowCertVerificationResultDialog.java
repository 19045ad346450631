// Stand-in for the maker's absent X.509 dialog library: shows one certificate verification result (outcome, reason, path) in a JFace Dialog.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.swig.VerifyResult;
import com.briritix.crypto.x509.SSLCertificate;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ShowCertVerificationResultDialog extends CertificateViewDialog {
	private final VerifyResult result;

	public ShowCertVerificationResultDialog(Shell parent, VerifyResult result) {
		super(parent, "Certificate Verification Result");
		this.result = result;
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
		List<SSLCertificate> path = result.getCertificatePath();
		if (!path.isEmpty()) {
			certificateList(composite, "Certification path:", path);
		} else {
			Text details = ShowCertificateDialog.detailsText(composite, ShowCertificateDialog.describe(result.getCertificate()));
			((GridData) details.getLayoutData()).horizontalSpan = 2;
		}
		return composite;
	}
}
