// Stand-in for the maker's absent X.509 dialog library: a JFace wizard that writes a PKCS#10 request (Bouncy Castle) for an identity's certificate and key to a PEM file.
package com.briritix.x509gui.wizards;

import com.briritix.crypto.x509.SSLCertificate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.PrivateKey;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GenerateCsrFromCertWizard extends Wizard {
	private final SSLCertificate cert;
	private final PrivateKey key;
	private Text fileText;

	public GenerateCsrFromCertWizard(SSLCertificate cert, PrivateKey key) {
		this.cert = cert;
		this.key = key;
		setWindowTitle("Generate Certificate Signing Request");
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("csrFile", "Certificate Signing Request", null) {
			@Override
			public void createControl(Composite parent) {
				setDescription("A PKCS#10 request for the identity's subject and key, signed with its private key");
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(3, false));
				new Label(composite, SWT.NONE).setText("Subject:");
				Label subject = new Label(composite, SWT.NONE);
				subject.setText(cert.getSubjectDN());
				subject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				new Label(composite, SWT.NONE).setText("Key:");
				Label keyLabel = new Label(composite, SWT.NONE);
				keyLabel.setText(cert.getPublicKeyAlgo() + ", signed with " + signatureAlgorithm());
				keyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				new Label(composite, SWT.NONE).setText("Save to:");
				fileText = new Text(composite, SWT.BORDER);
				GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				textData.widthHint = 360;
				fileText.setLayoutData(textData);
				fileText.addModifyListener(e -> setPageComplete(fileText.getText().trim().length() > 0));
				Button browse = new Button(composite, SWT.PUSH);
				browse.setText("Browse...");
				browse.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
						dialog.setText("Save the certificate signing request");
						dialog.setFilterExtensions(new String[] { "*.p10;*.csr;*.pem", "*" });
						dialog.setFileName("request.p10");
						dialog.setOverwrite(true);
						String path = dialog.open();
						if (path != null) {
							fileText.setText(path);
						}
					}
				});
				setPageComplete(false);
				setControl(composite);
			}
		});
	}

	@Override
	public boolean performFinish() {
		File file = new File(fileText.getText().trim());
		try {
			PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(
					cert.getX509Certificate().getSubjectX500Principal(), cert.getX509Certificate().getPublicKey())
					.build(new JcaContentSignerBuilder(signatureAlgorithm()).build(key));
			try (Writer out = new FileWriter(file); JcaPEMWriter pem = new JcaPEMWriter(out)) {
				pem.writeObject(request);
			}
			return true;
		} catch (IOException | OperatorCreationException e) {
			MessageDialog.openError(getShell(), "Generate Certificate Signing Request",
					"The request could not be written to " + file + ":\n" + e.getMessage());
			return false;
		}
	}

	private String signatureAlgorithm() {
		String algorithm = key.getAlgorithm();
		if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
			return "SHA256withECDSA";
		}
		return "SHA256with" + algorithm.toUpperCase();
	}
}
