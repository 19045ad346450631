// Stand-in for the maker's absent X.509 dialog library: a read-only view of one certificate (JFace Dialog, details from the JDK).
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.SSLCertificate;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ShowCertificateDialog extends CertificateViewDialog {
	private final SSLCertificate cert;

	public ShowCertificateDialog(Shell parent, SSLCertificate cert) {
		super(parent, "Certificate");
		this.cert = cert;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		detailsText(composite, describe(cert));
		return composite;
	}

	/** A read-only, scrollable text filling the parent's grid cell. */
	static Text detailsText(Composite parent, String content) {
		Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 560;
		data.heightHint = 280;
		text.setLayoutData(data);
		text.setText(content);
		return text;
	}

	/** The certificate's fields, one per line. */
	static String describe(SSLCertificate cert) {
		if (cert == null) {
			return "";
		}
		X509Certificate x = cert.getX509Certificate();
		StringBuilder sb = new StringBuilder();
		sb.append("Subject: ").append(x.getSubjectX500Principal().getName()).append('\n');
		sb.append("Issuer: ").append(x.getIssuerX500Principal().getName()).append('\n');
		sb.append("Serial number: ").append(x.getSerialNumber().toString(16)).append('\n');
		sb.append("Valid from: ").append(x.getNotBefore()).append('\n');
		sb.append("Valid until: ").append(x.getNotAfter()).append('\n');
		sb.append("Public key: ").append(describeKey(x.getPublicKey())).append('\n');
		sb.append("Signature: ").append(x.getSigAlgName()).append('\n');
		if (x.getBasicConstraints() >= 0) {
			sb.append("CA: yes").append(x.getBasicConstraints() == Integer.MAX_VALUE ? "" : ", path length " + x.getBasicConstraints()).append('\n');
		}
		try {
			List<String> usage = x.getExtendedKeyUsage();
			if (usage != null) {
				sb.append("Extended key usage: ").append(String.join(", ", usage)).append('\n');
			}
		} catch (java.security.cert.CertificateParsingException e) {
			// not shown
		}
		byte[] der = cert.getDERBytes();
		sb.append("SHA-256 fingerprint: ").append(fingerprint("SHA-256", der)).append('\n');
		sb.append("SHA-1 fingerprint: ").append(fingerprint("SHA-1", der)).append('\n');
		return sb.toString();
	}

	/** Algorithm and size of a key, e.g. "RSA 2048 bits". */
	static String describeKey(java.security.Key key) {
		String algorithm = key.getAlgorithm();
		if ("EC".equalsIgnoreCase(algorithm)) {
			algorithm = "ECDSA";
		}
		int bits = 0;
		if (key instanceof RSAKey) {
			bits = ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
			bits = ((DSAKey) key).getParams().getP().bitLength();
		} else if (key instanceof ECKey) {
			bits = ((ECKey) key).getParams().getOrder().bitLength();
		}
		return bits > 0 ? algorithm + " " + bits + " bits" : algorithm;
	}

	private static String fingerprint(String digest, byte[] der) {
		try {
			byte[] hash = MessageDigest.getInstance(digest).digest(der);
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			return "(" + e.getMessage() + ")";
		}
	}
}
