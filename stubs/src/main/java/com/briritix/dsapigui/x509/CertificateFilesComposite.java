// Stand-in for the maker's absent directory GUI library: a list of certificates (fixed ones plus certificate files) with Add/Remove/View.
package com.briritix.dsapigui.x509;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.TableButtonsComposite;
import com.briritix.util.IChangeListener;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

public class CertificateFilesComposite extends TableButtonsComposite {
	/** One row: a fixed certificate, or a file with its certificate (null when unreadable). */
	private static class Row {
		final String file;
		final SSLCertificate cert;
		final String error;

		Row(String file, SSLCertificate cert, String error) {
			this.file = file;
			this.cert = cert;
			this.error = error;
		}
	}

	private final List<Row> fixedRows = new ArrayList<Row>();
	private final List<Row> fileRows = new ArrayList<Row>();
	private final BriritixDirectorySession ds;
	private final Button addButton, removeButton, viewButton;
	private IChangeListener listener;
	private boolean editEnabled = true;

	/** The String argument is not used. */
	public CertificateFilesComposite(Composite parent, String unused, List<SSLCertificate> fixedCerts,
			List<String> filePaths, BriritixDirectorySession ds) {
		super(parent, SWT.NONE, SWT.MULTI, 120);
		this.ds = ds;
		TableColumn subject = new TableColumn(table, SWT.LEFT);
		subject.setText("Subject");
		subject.setWidth(300);
		TableColumn file = new TableColumn(table, SWT.LEFT);
		file.setText("File");
		file.setWidth(300);

		addButton = button("Add...", this::addFiles);
		removeButton = button("Remove", this::removeSelected);
		viewButton = button("View...", this::openSelected);
		refreshCerts(fixedCerts, filePaths);
	}

	public void setListener(IChangeListener l) {
		listener = l;
	}

	/** A new list of the files' absolute paths, in order (fixed certificates not included). */
	public List<String> getFileList() {
		List<String> result = new ArrayList<String>();
		for (Row r : fileRows) {
			result.add(r.file);
		}
		return result;
	}

	/** Replaces the contents; the listener is not called. */
	public void refreshCerts(List<SSLCertificate> fixedCerts, List<String> filePaths) {
		fileRows.clear();
		if (filePaths != null) {
			for (String p : filePaths) {
				fileRows.add(readFile(p));
			}
		}
		setFixedCertificates(fixedCerts);
	}

	/** Replaces the fixed certificates; the listener is not called. */
	public void setFixedCertificates(List<SSLCertificate> fixedCerts) {
		fixedRows.clear();
		if (fixedCerts != null) {
			for (SSLCertificate c : fixedCerts) {
				fixedRows.add(new Row(null, c, null));
			}
		}
		refresh();
	}

	/** Like its callers' enableDisable methods, true disables. */
	public void enableDisableEditOptions(boolean disable) {
		editEnabled = !disable;
		updateButtons();
	}

	private static Row readFile(String path) {
		String abs = new File(path).getAbsolutePath();
		try {
			return new Row(abs, new SSLCertificate(abs), null);
		} catch (RuntimeException e) {
			return new Row(abs, null, e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	private void refresh() {
		table.removeAll();
		for (Row r : fixedRows) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { r.cert.getSubjectDN(), "(from the server's identity)" });
			item.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		for (Row r : fileRows) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { r.cert != null ? r.cert.getSubjectDN() : "Unreadable certificate: " + r.error, r.file });
			if (r.cert == null) item.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		}
		updateButtons();
	}

	@Override
	protected void updateButtons() {
		boolean fileSelected = false;
		for (int i : table.getSelectionIndices()) {
			fileSelected |= i >= fixedRows.size();
		}
		Row single = selectedRow();
		addButton.setEnabled(editEnabled);
		removeButton.setEnabled(editEnabled && fileSelected);
		viewButton.setEnabled(single != null && single.cert != null);
	}

	private Row selectedRow() {
		int[] sel = table.getSelectionIndices();
		if (sel.length != 1) return null;
		int i = sel[0];
		return i < fixedRows.size() ? fixedRows.get(i) : fileRows.get(i - fixedRows.size());
	}

	private void addFiles() {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
		fd.setText("Add Certificate Files");
		fd.setFilterNames(new String[] { "Certificates (*.pem, *.crt, *.cer, *.der)", "All files" });
		fd.setFilterExtensions(new String[] { "*.pem;*.crt;*.cer;*.der", "*" });
		String dir = ds == null ? null : ds.getBriritixDsaDir();
		if (dir != null) fd.setFilterPath(dir);
		if (fd.open() == null) return;
		boolean added = false;
		for (String name : fd.getFileNames()) {
			String abs = new File(fd.getFilterPath(), name).getAbsolutePath();
			if (getFileList().contains(abs)) continue;
			fileRows.add(readFile(abs));
			added = true;
		}
		if (added) {
			refresh();
			fire();
		}
	}

	private void removeSelected() {
		int[] sel = table.getSelectionIndices();
		List<Row> gone = new ArrayList<Row>();
		for (int i : sel) {
			if (i >= fixedRows.size()) gone.add(fileRows.get(i - fixedRows.size()));
		}
		if (gone.isEmpty()) return;
		fileRows.removeAll(gone);
		refresh();
		fire();
	}

	@Override
	protected void openSelected() {
		Row r = selectedRow();
		if (r != null && r.cert != null) new ShowCertificateDialog(getShell(), r.cert).open();
	}

	private void fire() {
		if (listener != null) listener.updateOccurred();
	}
}
