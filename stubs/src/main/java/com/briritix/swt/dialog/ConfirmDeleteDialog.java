// Stand-in for the maker's absent SWT dialog library: asks the user to confirm deleting an item.
package com.briritix.swt.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ConfirmDeleteDialog extends MessageDialog {
	/** open() gives 0 when the user confirms the deletion, any other value otherwise. */
	public ConfirmDeleteDialog(Shell parent, String itemName) {
		super(parent, "Confirm Delete", null, "Are you sure you want to delete " + itemName + "?",
				MessageDialog.QUESTION, 1, "&Delete", IDialogConstants.CANCEL_LABEL);
	}
}
