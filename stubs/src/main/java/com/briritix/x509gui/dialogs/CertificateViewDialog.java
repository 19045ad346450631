// Stand-in for the maker's absent X.509 dialog library: what its certificate dialogs share (a resizable JFace Dialog with a Close button, labels, a certificate list showing the chosen certificate's details).
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.SSLCertificate;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

abstract class CertificateViewDialog extends Dialog {
	private final String title;

	CertificateViewDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	static void label(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text == null ? "" : text);
	}

	/** A caption, a list of the certificates' subjects and, across both columns, the selected one's details. */
	static void certificateList(Composite parent, String caption, final List<SSLCertificate> certs) {
		label(parent, caption);
		final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		for (SSLCertificate cert : certs) {
			list.add(cert.getSubjectDN());
		}
		final Text details = ShowCertificateDialog.detailsText(parent, ShowCertificateDialog.describe(certs.get(0)));
		((GridData) details.getLayoutData()).horizontalSpan = 2;
		list.select(0);
		list.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = list.getSelectionIndex();
				if (index >= 0) {
					details.setText(ShowCertificateDialog.describe(certs.get(index)));
				}
			}
		});
	}
}
