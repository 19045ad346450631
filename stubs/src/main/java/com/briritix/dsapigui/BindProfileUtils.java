// Stand-in for the maker's absent directory GUI library: opens the user's bind-profile store (asking for its passphrase), reloads it, and changes its passphrase.
package com.briritix.dsapigui;

import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.profile.BriritixBindProfiles;

public class BindProfileUtils {
	/** The passphrase the store was opened or last protected with here (null when none). */
	private static String currentPassphrase;

	/**
	 * Loads the bind profiles into the process-wide list. A protected store asks for its
	 * passphrase (showing passphrasePrompt); a new store is created, after offering to protect it.
	 * @param unused not used
	 * @param createIfMissing whether a missing store may be created
	 * @return false when the user gives up (or the store is missing and may not be created)
	 */
	public static boolean loadBindProfiles(Shell shell, String appName, String passphrasePrompt, boolean unused,
			boolean createIfMissing) throws IOException {
		if (!BriritixBindProfiles.storeExists()) {
			if (!createIfMissing) return false;
			PassphraseDialog d = new PassphraseDialog(shell, appName,
					"A new bind profile store will be created.\n"
							+ "Protect it with a passphrase so that passwords can be kept in it, or choose \"No passphrase\".",
					false, true, "No passphrase");
			String pp = d.open() == Dialog.OK ? d.newPassphrase : null;
			if (!BriritixBindProfiles.open(pp)) return false;
			currentPassphrase = pp;
			return true;
		}
		if (!BriritixBindProfiles.isPassphraseProtected()) {
			currentPassphrase = null;
			return BriritixBindProfiles.open(null);
		}
		return askAndOpen(shell, appName, passphrasePrompt);
	}

	/** Asks for the store's passphrase until it opens; false when the user cancels. */
	private static boolean askAndOpen(Shell shell, String title, String prompt) throws IOException {
		String message = prompt;
		while (true) {
			PassphraseDialog d = new PassphraseDialog(shell, title, message, false, false, null);
			if (d.open() != Dialog.OK) return false;
			if (BriritixBindProfiles.open(d.newPassphrase)) {
				currentPassphrase = d.newPassphrase;
				return true;
			}
			message = "The passphrase is not correct.\n" + prompt;
		}
	}

	/** Re-reads the store from disk into the same list object. */
	public static void reloadBindProfiles(String appName) {
		Display display = Display.getCurrent();
		Shell shell = display == null ? null : display.getActiveShell();
		try {
			boolean ok = BriritixBindProfiles.open(currentPassphrase);
			if (!ok) {
				ok = askAndOpen(shell, appName, "Enter the passphrase of the bind profile store to reload it.");
			}
			if (!ok) {
				MessageDialog.openWarning(shell, appName, "The bind profiles were not reloaded.");
			}
		} catch (IOException e) {
			MessageDialog.openError(shell, appName, "Failed to reload the bind profiles: " + e.getMessage());
		}
	}

	/** Asks for the old passphrase (when there is one) and a new one twice, then re-encrypts and saves the store. */
	public static void changeBindProfilePassphrase(Shell shell) {
		boolean hasOld = BriritixBindProfiles.hasPassphrase()
				|| (BriritixBindProfiles.getBindProfileList() == null && BriritixBindProfiles.isPassphraseProtected());
		String message = "Enter the new passphrase twice. An empty passphrase removes the protection"
				+ " (passwords kept in bind profiles are then dropped).";
		while (true) {
			PassphraseDialog d = new PassphraseDialog(shell, "Change Profile Passphrase", message, hasOld, true, null);
			if (d.open() != Dialog.OK) return;
			try {
				if (hasOld && !oldPassphraseCorrect(d.oldPassphrase)) {
					message = "The old passphrase is not correct. Try again.";
					continue;
				}
				String pp = d.newPassphrase == null || d.newPassphrase.isEmpty() ? null : d.newPassphrase;
				if (pp == null && hasOld && !MessageDialog.openConfirm(shell, "Change Profile Passphrase",
						"Remove the passphrase? Passwords kept in bind profiles will be dropped.")) {
					return;
				}
				BriritixBindProfiles.changePassphrase(pp);
				currentPassphrase = pp;
				MessageDialog.openInformation(shell, "Change Profile Passphrase",
						pp == null ? "The bind profile store has no passphrase now." : "The passphrase has been changed.");
			} catch (IOException e) {
				MessageDialog.openError(shell, "Change Profile Passphrase", "Failed to save bind profiles: " + e.getMessage());
			}
			return;
		}
	}

	private static boolean oldPassphraseCorrect(String old) throws IOException {
		if (old == null) return false;
		if (currentPassphrase != null) {
			return old.equals(currentPassphrase);
		}
		// the store was not opened here: check the passphrase by opening it
		if (!BriritixBindProfiles.open(old)) return false;
		currentPassphrase = old;
		return true;
	}

	/** Passphrase prompt: optionally the old one, then the new one (twice when confirm is true). */
	private static class PassphraseDialog extends Dialog {
		private final String title, message, extraButton;
		private final boolean askOld, confirm;
		private Text oldText, newText, confirmText;
		private Label error;
		String oldPassphrase, newPassphrase;

		PassphraseDialog(Shell parent, String title, String message, boolean askOld, boolean confirm, String extraButton) {
			super(parent);
			this.title = title;
			this.message = message;
			this.askOld = askOld;
			this.confirm = confirm;
			this.extraButton = extraButton;
		}

		@Override
		protected void configureShell(Shell s) {
			super.configureShell(s);
			s.setText(title == null ? "Passphrase" : title);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			area.setLayout(new GridLayout(2, false));
			Label m = new Label(area, SWT.WRAP);
			m.setText(message == null ? "" : message);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			gd.widthHint = 380;
			m.setLayoutData(gd);
			ModifyListener ml = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			};
			if (askOld) oldText = field(area, "Old passphrase:", ml);
			newText = field(area, askOld ? "New passphrase:" : "Passphrase:", ml);
			if (confirm) confirmText = field(area, "Confirm passphrase:", ml);
			error = new Label(area, SWT.NONE);
			error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			return area;
		}

		private static Text field(Composite parent, String label, ModifyListener ml) {
			new Label(parent, SWT.NONE).setText(label);
			Text t = new Text(parent, SWT.BORDER | SWT.PASSWORD);
			t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			t.addModifyListener(ml);
			return t;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			if (extraButton != null) createButton(parent, IDialogConstants.NO_ID, extraButton, false);
			else createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			validate();
		}

		@Override
		protected void buttonPressed(int id) {
			if (id == IDialogConstants.NO_ID) {
				setReturnCode(CANCEL);
				close();
			} else {
				super.buttonPressed(id);
			}
		}

		private void validate() {
			Button ok = getButton(IDialogConstants.OK_ID);
			if (ok == null) return;
			String msg = null;
			if (confirm && !newText.getText().equals(confirmText.getText())) msg = "The passphrases do not match";
			else if (!confirm && newText.getText().isEmpty()) msg = "Enter the passphrase";
			else if (askOld && oldText.getText().isEmpty()) msg = "Enter the old passphrase";
			else if (extraButton != null && newText.getText().isEmpty()) msg = "Enter a passphrase, or choose \"" + extraButton + "\"";
			error.setText(msg == null ? "" : msg);
			ok.setEnabled(msg == null);
		}

		@Override
		protected void okPressed() {
			oldPassphrase = askOld ? oldText.getText() : null;
			newPassphrase = newText.getText();
			super.okPressed();
		}
	}
}
