// Stand-in for the maker's absent directory GUI library: asks for a new database (GDAM) name and creates a GDAM of the default type on the server.
package com.briritix.dsapigui.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMManager;
import com.briritix.dsapi.config.GDAMType;
import com.briritix.dsapi.internal.BriritixDirectorySession;

public class NewGDAMDialog extends CheckedDialog {
	private final GDAMManager gdamManager;
	private Text nameText;
	private GDAMEntry created;

	/** The session is not used: the manager belongs to it. */
	public NewGDAMDialog(Shell parent, BriritixDirectorySession ds, GDAMManager gdamManager) {
		super(parent);
		this.gdamManager = gdamManager;
	}

	/** The GDAM created, or null (cancelled or failed). */
	public GDAMEntry getCreatedGDAM() {
		return created;
	}

	@Override
	protected void configureShell(Shell s) {
		super.configureShell(s);
		s.setText("New Database");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		nameText = textRow(area, "Database name:", 250);
		errorRow(area, 2);
		return area;
	}

	private boolean nameInUse(String name) {
		for (Object o : gdamManager.get().values()) {
			GDAMEntry g = (GDAMEntry) o;
			if (g.getName() != null && g.getName().equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	@Override
	protected String problem() {
		String name = nameText.getText().trim();
		if (name.isEmpty()) return "Enter a name for the database";
		if (nameInUse(name)) return "A database called \"" + name + "\" already exists";
		return null;
	}

	@Override
	protected void okPressed() {
		final String name = nameText.getText().trim();
		final DSAPIException[] failure = new DSAPIException[1];
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					created = gdamManager.create(name, name, GDAMType.defaultGDAMType);
				} catch (DSAPIException e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) {
			MessageDialog.openError(getShell(), "New Database", "Failed to create the database \"" + name + "\": "
					+ failure[0].getLocalizedMessage());
			return;
		}
		super.okPressed();
	}
}
