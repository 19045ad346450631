// Stand-in for the maker's absent directory GUI library: edits a presentation address (a table of network addresses with Add/Edit/Remove).
package com.briritix.dsapigui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.dialog.CheckedDialog;

public class PAEditor extends TableButtonsComposite {
	private final List<NetworkAddress> rows = new ArrayList<NetworkAddress>();
	private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();
	private final Button addButton, editButton, removeButton;
	private boolean editable = true;

	/** The third argument is not used. */
	public PAEditor(Composite parent, int style, Object unused) {
		super(parent, style, SWT.SINGLE, 80);
		for (String h : new String[] { "Protocol", "Host", "Port" }) {
			TableColumn c = new TableColumn(table, SWT.LEFT);
			c.setText(h);
			c.setWidth(h.equals("Host") ? 220 : 80);
		}

		addButton = button("Add...", () -> {
			NetworkAddress a = editAddress(null);
			if (a != null) {
				rows.add(a);
				changed();
			}
		});
		editButton = button("Edit...", this::openSelected);
		removeButton = button("Remove", () -> {
			int i = table.getSelectionIndex();
			if (i >= 0 && i < rows.size()) {
				rows.remove(i);
				changed();
			}
		});
		refresh();
	}

	@Override
	protected void openSelected() {
		int i = table.getSelectionIndex();
		if (!editable || i < 0 || i >= rows.size()) return;
		NetworkAddress a = editAddress(rows.get(i));
		if (a != null) {
			rows.set(i, a);
			changed();
		}
	}

	public void addUpdateListener(UpdateListener l) {
		listeners.add(l);
	}

	/** A new presentation address from the rows, or null when there are none. */
	public PresentationAddress getPresentationAddress() {
		return rows.isEmpty() ? null : new PresentationAddress(rows);
	}

	/** Shows the address (null shows none); the listeners are not called. */
	public void setPresentationAddress(PresentationAddress pa) {
		rows.clear();
		if (pa != null) rows.addAll(pa.getNetworkAddresses());
		refresh();
	}

	/** Whether the user may change the rows. */
	public void setEditable(boolean editable) {
		this.editable = editable;
		updateButtons();
	}

	/** True when there is at least one address. */
	public boolean isValid() {
		return !rows.isEmpty();
	}

	private void changed() {
		refresh();
		boolean valid = isValid();
		for (UpdateListener l : new ArrayList<UpdateListener>(listeners)) {
			l.updated(valid);
		}
	}

	private void refresh() {
		int sel = table.getSelectionIndex();
		table.removeAll();
		for (NetworkAddress a : rows) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { a.getType().getScheme(), a.getHost() == null ? "" : a.getHost(),
					a.getPort() < 0 ? "" : String.valueOf(a.getPort()) });
		}
		if (sel >= 0 && sel < rows.size()) table.setSelection(sel);
		updateButtons();
	}

	@Override
	protected void updateButtons() {
		boolean selected = table.getSelectionIndex() >= 0;
		addButton.setEnabled(editable);
		editButton.setEnabled(editable && selected);
		removeButton.setEnabled(editable && selected);
	}

	/** Asks for one network address; null when cancelled. */
	private NetworkAddress editAddress(NetworkAddress initial) {
		AddressDialog d = new AddressDialog(getShell(), initial);
		return d.open() == Dialog.OK ? d.result : null;
	}

	/** Dialog for one network address: protocol, host and port. */
	private static class AddressDialog extends CheckedDialog {
		private final NetworkAddress initial;
		private NetworkAddress result;
		private Combo typeCombo;
		private Text hostText, portText;

		AddressDialog(Shell parent, NetworkAddress initial) {
			super(parent);
			this.initial = initial;
		}

		@Override
		protected void configureShell(Shell s) {
			super.configureShell(s);
			s.setText(initial == null ? "Add Network Address" : "Edit Network Address");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			area.setLayout(new GridLayout(2, false));
			new Label(area, SWT.NONE).setText("Protocol:");
			typeCombo = new Combo(area, SWT.READ_ONLY);
			for (NetworkAddress.Type t : NetworkAddress.Type.values()) {
				typeCombo.add(t.getScheme());
			}
			typeCombo.select(initial == null ? 0 : initial.getType().ordinal());
			hostText = textRow(area, "Host:", 250);
			portText = textRow(area, "Port:", SWT.DEFAULT);
			if (initial != null) {
				hostText.setText(initial.getHost() == null ? "" : initial.getHost());
				portText.setText(initial.getPort() < 0 ? "" : String.valueOf(initial.getPort()));
			}
			errorRow(area, 2);
			return area;
		}

		/** Sets result when the fields make a network address. */
		@Override
		protected String problem() {
			result = null;
			String host = hostText.getText().trim();
			String msg = null;
			int port = -1;
			if (host.isEmpty() || host.matches(".*[\\s/].*")) {
				msg = "Enter a host name or IP address";
			} else {
				try {
					port = Integer.parseInt(portText.getText().trim());
					if (port < 1 || port > 65535) msg = "The port must be from 1 to 65535";
				} catch (NumberFormatException e) {
					msg = "Enter a port number";
				}
			}
			if (msg == null) {
				result = new NetworkAddress(NetworkAddress.Type.values()[typeCombo.getSelectionIndex()], host, port);
			}
			return msg;
		}

		@Override
		protected void okPressed() {
			validate();
			if (result != null) super.okPressed();
		}
	}
}
