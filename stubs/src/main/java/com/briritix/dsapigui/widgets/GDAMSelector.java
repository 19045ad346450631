// Stand-in for the maker's absent directory GUI library: chooses one of a server's databases (GDAMs), or creates a new one.
package com.briritix.dsapigui.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMManager;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.dialog.NewGDAMDialog;

public class GDAMSelector extends Composite {
	private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();
	private final List<GDAMEntry> entries = new ArrayList<GDAMEntry>();
	private final Combo combo;
	private final Button newButton;
	private BriritixDirectorySession session;
	private boolean gdamAdded;

	public GDAMSelector(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(3, false));
		new Label(this, SWT.NONE).setText("Database:");
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				notifyListeners();
			}
		});
		newButton = new Button(this, SWT.PUSH);
		newButton.setText("New...");
		newButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createNew();
			}
		});
		combo.setEnabled(false);
		newButton.setEnabled(false);
	}

	public void addUpdateListener(UpdateListener l) {
		listeners.add(l);
	}

	/** True once a GDAM was created through this selector. */
	public boolean getGDAMAdded() {
		return gdamAdded;
	}

	/** The chosen GDAM, or null. */
	public GDAMEntry getGDAM() {
		int i = combo.getSelectionIndex();
		return i >= 0 && i < entries.size() ? entries.get(i) : null;
	}

	/**
	 * Lists the session's GDAMs and selects the named one. allowSelect lets the user change the
	 * choice; allowCreate offers the New button.
	 */
	public void setSessionDetails(BriritixDirectorySession session, boolean allowSelect, boolean allowCreate, String gdamName) {
		this.session = session;
		fill(gdamName);
		combo.setEnabled(allowSelect);
		newButton.setEnabled(allowCreate);
	}

	private GDAMManager manager() {
		return session == null || session.getConfigManager() == null ? null : session.getConfigManager().getGdamManager();
	}

	private void fill(String select) {
		entries.clear();
		combo.removeAll();
		GDAMManager m = manager();
		if (m != null) {
			for (Object o : m.get().values()) {
				entries.add((GDAMEntry) o);
			}
		}
		Collections.sort(entries, new Comparator<GDAMEntry>() {
			public int compare(GDAMEntry a, GDAMEntry b) {
				return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		});
		for (int i = 0; i < entries.size(); i++) {
			String name = entries.get(i).getName();
			combo.add(name == null ? String.valueOf(entries.get(i).getDN()) : name);
			if (select != null && select.equals(name)) combo.select(i);
		}
	}

	private void createNew() {
		GDAMManager m = manager();
		if (m == null) return;
		NewGDAMDialog d = new NewGDAMDialog(getShell(), session, m);
		if (d.open() != Window.OK || d.getCreatedGDAM() == null) return;
		gdamAdded = true;
		GDAMEntry created = d.getCreatedGDAM();
		fill(created.getName());
		if (getGDAM() == null) {
			// the manager's list does not hold it yet
			entries.add(created);
			combo.add(created.getName());
			combo.select(entries.size() - 1);
		}
		notifyListeners();
	}

	private void notifyListeners() {
		for (UpdateListener l : new ArrayList<UpdateListener>(listeners)) {
			l.updated(gdamAdded);
		}
	}
}
