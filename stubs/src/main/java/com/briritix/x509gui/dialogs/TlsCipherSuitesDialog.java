// Stand-in for the maker's absent X.509 dialog library: a check list of a server's TLS cipher suites (JFace Dialog, SWT check Table).
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.CryptoUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class TlsCipherSuitesDialog extends Dialog {
	private final List<String> configuredSuites;
	private final List<String> availableSuites;
	private final List<String> shownCodes = new ArrayList<String>();
	private List<String> result;
	private Table table;

	/**
	 * configuredSuites: codes (decimal strings) to tick, may be null; availableSuites: the codes the
	 * server offers. Neither list is changed.
	 */
	public TlsCipherSuitesDialog(Shell parent, List<String> configuredSuites, List<String> availableSuites) {
		super(parent);
		this.configuredSuites = configuredSuites == null ? new ArrayList<String>() : new ArrayList<String>(configuredSuites);
		this.availableSuites = availableSuites == null ? new ArrayList<String>() : new ArrayList<String>(availableSuites);
		this.result = new ArrayList<String>(this.configuredSuites);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("TLS Cipher Suites");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		new Label(composite, SWT.NONE).setText("Cipher suites offered by the directory server (none ticked: the server's defaults):");
		table = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 320;
		table.setLayoutData(data);
		List<String> codes = new ArrayList<String>(availableSuites);
		for (String code : configuredSuites) {
			if (!codes.contains(code)) {
				codes.add(code);
			}
		}
		for (String code : codes) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(suiteName(code));
			item.setChecked(configuredSuites.contains(code));
			shownCodes.add(code);
		}
		return composite;
	}

	@Override
	protected void okPressed() {
		List<String> ticked = new ArrayList<String>();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				ticked.add(shownCodes.get(i));
			}
		}
		result = ticked;
		super.okPressed();
	}

	/** The ticked suites' codes as decimal strings, in the server's order (empty: server defaults). */
	public List<String> getDsaCipherSuiteList() {
		return new ArrayList<String>(result);
	}

	private static String suiteName(String code) {
		for (CryptoUtils.CIPHER_SUITES suite : CryptoUtils.CIPHER_SUITES.values()) {
			if (String.valueOf(suite.getValue()).equals(code)) {
				return suite.name() + " (" + code + ")";
			}
		}
		return code;
	}
}
