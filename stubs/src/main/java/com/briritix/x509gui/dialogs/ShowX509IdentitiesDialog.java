// Stand-in for the maker's absent X.509 dialog library: pick a PKCS#12 identity from a folder or any file and open it with its passphrase (JFace Dialog, JDK KeyStore through PKCS12Reader).
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.swt.IPasswordProvider;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ShowX509IdentitiesDialog extends Dialog {
	private final String identitiesDir;
	private final IPasswordProvider passwordProvider;
	private final List<File> files = new ArrayList<File>();
	private final Map<File, PKCS12Reader> opened = new HashMap<File, PKCS12Reader>();
	private final Map<File, String> passphrases = new HashMap<File, String>();
	private org.eclipse.swt.widgets.List fileList;
	private Label statusLabel;
	private PKCS12Reader selected;
	private String selectedPassphrase;
	private boolean opening;

	/**
	 * identitiesDir: the folder whose *.p12 / *.pfx files are listed; passwordProvider: asked first
	 * for a file's passphrase (with the File), may be null. The four flags are not used.
	 */
	public ShowX509IdentitiesDialog(Shell parent, String identitiesDir, IPasswordProvider passwordProvider,
			boolean b1, boolean b2, boolean b3, boolean b4) {
		super(parent);
		this.identitiesDir = identitiesDir;
		this.passwordProvider = passwordProvider;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select a PKCS#12 Identity");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;
		Label heading = new Label(composite, SWT.NONE);
		heading.setText("Identities in " + identitiesDir + ":");
		heading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		fileList = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.widthHint = 420;
		listData.heightHint = 160;
		fileList.setLayoutData(listData);
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText("Other File...");
		browse.setToolTipText("Select a PKCS#12 file from the file system");
		browse.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		statusLabel = new Label(composite, SWT.WRAP);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		statusLabel.setText("Select an identity");

		File[] inDir = identitiesDir == null ? null : new File(identitiesDir).listFiles(
				f -> f.isFile() && (f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx")));
		if (inDir != null) {
			Arrays.sort(inDir);
			for (File f : inDir) {
				addFile(f);
			}
		}
		fileList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fileSelected();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (selected != null) {
					okPressed();
				}
			}
		});
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setText("Select a PKCS#12 file");
				dialog.setFilterExtensions(new String[] { "*.p12;*.pfx", "*" });
				dialog.setFilterNames(new String[] { "PKCS#12 files (*.p12, *.pfx)", "All files" });
				String path = dialog.open();
				if (path != null) {
					File f = new File(path);
					int index = files.indexOf(f);
					if (index < 0) {
						addFile(f);
						index = files.size() - 1;
					}
					fileList.setSelection(index);
					fileSelected();
				}
			}
		});
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	private void addFile(File f) {
		files.add(f);
		fileList.add(f.getPath());
	}

	private void fileSelected() {
		// The passphrase prompt runs an event loop; a selection event it lets through must not start another.
		if (opening) {
			return;
		}
		int index = fileList.getSelectionIndex();
		File file = index < 0 ? null : files.get(index);
		selected = null;
		selectedPassphrase = null;
		if (file != null) {
			if (!opened.containsKey(file)) {
				opening = true;
				try {
					open(file);
				} finally {
					opening = false;
				}
			}
			selected = opened.get(file);
			selectedPassphrase = passphrases.get(file);
			if (selected != null) {
				statusLabel.setText(selected.getBasicInformation() + " (" + selected.getFirstCertificate().getPublicKeyAlgo() + ")");
			}
		}
		getButton(IDialogConstants.OK_ID).setEnabled(selected != null);
		statusLabel.getParent().layout();
	}

	/** Opens the file with the provider's passphrase, else asks the user until it opens or they cancel. */
	private void open(File file) {
		String passphrase = passwordProvider == null ? null : passwordProvider.getPassword(file);
		if (passphrase == null) {
			passphrase = "";
		}
		boolean asked = false;
		while (true) {
			try {
				opened.put(file, new PKCS12Reader(file.getPath(), passphrase));
				passphrases.put(file, passphrase);
				return;
			} catch (CertificateException e) {
				String message = (asked ? "The passphrase is incorrect.\n" : "")
						+ "Enter the passphrase for " + file.getName()
						+ (passwordProvider == null ? "" : " (none found in " + passwordProvider.getPasswordDescription() + ")") + ":";
				InputDialog prompt = new InputDialog(getShell(), "PKCS#12 Passphrase", message, "", null) {
					@Override
					protected int getInputTextStyle() {
						return super.getInputTextStyle() | SWT.PASSWORD;
					}
				};
				if (prompt.open() != Window.OK) {
					statusLabel.setText("No passphrase for " + file.getName());
					return;
				}
				passphrase = prompt.getValue();
				asked = true;
			} catch (IOException e) {
				statusLabel.setText(file.getName() + " is not a usable PKCS#12 file: " + e.getMessage());
				return;
			} catch (KeyStoreException e) {
				statusLabel.setText("Cannot read " + file.getName() + ": " + e.getMessage());
				return;
			}
		}
	}

	/** The identity that was opened and selected when OK was pressed. */
	public CertWithKeyObject getSelectedItem() {
		return selected;
	}

	/** The passphrase that opened the selected identity. */
	public String getDecryptPassphrase() {
		return selectedPassphrase;
	}
}
