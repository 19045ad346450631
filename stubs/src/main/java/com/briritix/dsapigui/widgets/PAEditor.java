// Stand-in for the maker's absent directory GUI library: edits a presentation address (a table of network addresses with Add/Edit/Remove).
package com.briritix.dsapigui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;

public class PAEditor extends Composite {
	private final List<NetworkAddress> rows = new ArrayList<NetworkAddress>();
	private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();
	private final Table table;
	private final Button addButton, editButton, removeButton;
	private boolean editable = true;

	/** The third argument is not used. */
	public PAEditor(Composite parent, int style, Object unused) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		setLayout(layout);

		table = new Table(this, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 80;
		table.setLayoutData(gd);
		for (String h : new String[] { "Protocol", "Host", "Port" }) {
			TableColumn c = new TableColumn(table, SWT.LEFT);
			c.setText(h);
			c.setWidth(h.equals("Host") ? 220 : 80);
		}

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		GridLayout bl = new GridLayout(1, true);
		bl.marginWidth = 0;
		bl.marginHeight = 0;
		buttons.setLayout(bl);
		addButton = button(buttons, "Add...");
		editButton = button(buttons, "Edit...");
		removeButton = button(buttons, "Remove");

		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				NetworkAddress a = editAddress(null);
				if (a != null) {
					rows.add(a);
					changed();
				}
			}
		});
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editSelected();
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				editSelected();
			}
		});
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int i = table.getSelectionIndex();
				if (i >= 0 && i < rows.size()) {
					rows.remove(i);
					changed();
				}
			}
		});
		refresh();
	}

	private static Button button(Composite parent, String text) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return b;
	}

	private void editSelected() {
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

	private void updateButtons() {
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
	private static class AddressDialog extends Dialog {
		private final NetworkAddress initial;
		private NetworkAddress result;
		private Combo typeCombo;
		private Text hostText, portText;
		private Label error;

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
			new Label(area, SWT.NONE).setText("Host:");
			hostText = new Text(area, SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.widthHint = 250;
			hostText.setLayoutData(gd);
			new Label(area, SWT.NONE).setText("Port:");
			portText = new Text(area, SWT.BORDER);
			portText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (initial != null) {
				hostText.setText(initial.getHost() == null ? "" : initial.getHost());
				portText.setText(initial.getPort() < 0 ? "" : String.valueOf(initial.getPort()));
			}
			error = new Label(area, SWT.NONE);
			error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			ModifyListener ml = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			};
			hostText.addModifyListener(ml);
			portText.addModifyListener(ml);
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			validate();
		}

		private void validate() {
			Button ok = getButton(IDialogConstants.OK_ID);
			if (ok == null) return;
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
			error.setText(msg == null ? "" : msg);
			ok.setEnabled(msg == null);
		}

		@Override
		protected void okPressed() {
			validate();
			if (result != null) super.okPressed();
		}
	}
}
