// Stand-in for the maker's absent SWT dialog library: a labelled file-name field with a Browse button in an ExtensibleDialog.
package com.briritix.swt.dialog;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DX_Filename extends ExtensibleDialog.DialogExtension {
	private final String description;
	private final String label;
	private final boolean mustExist;
	private final boolean directory;
	private final String extension;
	private String result;
	private Text text;

	/**
	 * @param description text shown above the field, or null
	 * @param mustExist the file must exist (one to open); otherwise it is one to save
	 * @param directory a folder is asked for instead of a file
	 * @param extension the Browse dialog shows files ending in "." + extension (null: all files)
	 * @param initialPath the name offered at first, and the result until OK is pressed
	 */
	public DX_Filename(ExtensibleDialog parent, String description, String label, boolean mustExist,
			boolean directory, String extension, String initialPath) {
		super(parent);
		this.description = description;
		this.label = label;
		this.mustExist = mustExist;
		this.directory = directory;
		this.extension = extension;
		this.result = initialPath;
	}

	@Override
	public void createWidgets(Composite addToMe) {
		Composite c = new Composite(addToMe, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		c.setLayout(layout);
		c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		if (description != null) {
			Label d = new Label(c, SWT.WRAP);
			d.setText(description);
			d.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		}
		new Label(c, SWT.NONE).setText(label != null ? label : "");
		text = new Text(c, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 300;
		text.setLayoutData(gd);
		text.setText(result != null ? result : "");
		Button browse = new Button(c, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browse();
			}
		});
	}

	private void browse() {
		String chosen;
		File current = new File(text.getText().trim());
		if (directory) {
			DirectoryDialog dd = new DirectoryDialog(text.getShell());
			dd.setFilterPath(current.getPath());
			chosen = dd.open();
		} else {
			FileDialog fd = new FileDialog(text.getShell(), mustExist ? SWT.OPEN : SWT.SAVE);
			if (extension != null) {
				fd.setFilterExtensions(new String[] { "*." + extension, "*" });
			}
			if (current.getParent() != null) {
				fd.setFilterPath(current.getParent());
			}
			fd.setFileName(current.getName());
			fd.setOverwrite(!mustExist);
			chosen = fd.open();
		}
		if (chosen != null) {
			text.setText(chosen);
		}
	}

	@Override
	protected boolean captureValues() {
		String name = text.getText().trim();
		String problem = null;
		if (name.isEmpty()) {
			problem = "Please enter a " + (directory ? "folder" : "file") + " name.";
		} else if (mustExist && !(directory ? new File(name).isDirectory() : new File(name).isFile())) {
			problem = "\"" + name + "\" does not exist.";
		}
		if (problem != null) {
			MessageDialog.openError(text.getShell(), "Invalid Name", problem);
			return false;
		}
		result = name;
		return true;
	}

	/** The name entered when OK was pressed. */
	public String getResult() {
		return result;
	}
}
