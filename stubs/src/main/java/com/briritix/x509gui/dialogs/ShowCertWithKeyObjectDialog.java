// Stand-in for the maker's absent X.509 dialog library: shows an identity (its key and certificate chain) in a JFace Dialog.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ShowCertWithKeyObjectDialog extends CertificateViewDialog {
	private final CertWithKeyObject identity;

	public ShowCertWithKeyObjectDialog(Shell parent, CertWithKeyObject identity) {
		super(parent, "Identity");
		this.identity = identity;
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
		certificateList(composite, "Certificate chain:", identity.getCertificateChain());
		return composite;
	}
}
