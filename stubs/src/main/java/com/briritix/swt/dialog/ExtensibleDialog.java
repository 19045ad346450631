// Stand-in for the maker's absent SWT dialog library: an OK/Cancel dialog whose body is made of DialogExtensions.
package com.briritix.swt.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExtensibleDialog extends Dialog {

	/** A part of the dialog's body; it registers itself with the dialog when made. */
	public static abstract class DialogExtension {
		protected final ExtensibleDialog parentDialog;

		public DialogExtension(ExtensibleDialog parentDialog) {
			this.parentDialog = parentDialog;
			parentDialog.extensions.add(this);
		}

		/** Adds the extension's widgets to addToMe (which has a one-column GridLayout). */
		public abstract void createWidgets(Composite addToMe);

		/**
		 * Called when OK is pressed, before the widgets are disposed: the extension copies the values its
		 * getters return. false keeps the dialog open.
		 */
		protected boolean captureValues() {
			return true;
		}
	}

	private final String title;
	private final List<DialogExtension> extensions = new ArrayList<DialogExtension>();
	private boolean resizable = true;

	/** parent may be null. The shell is made only by open(). */
	public ExtensibleDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	@Override
	protected boolean isResizable() {
		return resizable;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	/** A one-column grid holding the extensions in the order they were made. */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		for (DialogExtension x : extensions) {
			x.createWidgets(area);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		for (DialogExtension x : extensions) {
			if (!x.captureValues()) {
				return;
			}
		}
		super.okPressed();
	}
}
