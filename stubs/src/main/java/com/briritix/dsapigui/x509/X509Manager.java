// Stand-in for the maker's absent directory GUI library: the process-wide provider of passphrases for X.509 identity files (asks the user, remembers per file).
package com.briritix.dsapigui.x509;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.briritix.swt.IPasswordProvider;

public class X509Manager {
	private static final IPasswordProvider provider = new IPasswordProvider() {
		private final Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());

		private String key(Object context) {
			return context instanceof File ? ((File) context).getAbsolutePath() : String.valueOf(context);
		}

		/** The remembered passphrase for the file, else asks for it; null when the user cancels. */
		public String getPassword(Object context) {
			String k = key(context);
			String p = cache.get(k);
			if (p == null) {
				p = ask(null, k);
				if (p != null) cache.put(k, p);
			}
			return p;
		}

		public boolean setPassword(Shell shell, Object context) {
			String k = key(context);
			String p = ask(shell, k);
			if (p == null) return false;
			cache.put(k, p);
			return true;
		}

		public String getPasswordDescription() {
			return "the passphrase entered for the identity file";
		}
	};

	public static IPasswordProvider getPasswordProvider() {
		return provider;
	}

	/** Asks for the passphrase of the named file on the UI thread; null when cancelled. */
	private static String ask(final Shell shell, final String what) {
		final String[] result = new String[1];
		Runnable r = new Runnable() {
			public void run() {
				Display d = Display.getCurrent();
				Shell parent = shell != null ? shell : d.getActiveShell();
				InputDialog dialog = new InputDialog(parent, "Identity Passphrase",
						"Enter the passphrase for " + what, "", null) {
					@Override
					protected int getInputTextStyle() {
						return SWT.SINGLE | SWT.BORDER | SWT.PASSWORD;
					}
				};
				if (dialog.open() == IDialogConstants.OK_ID) result[0] = dialog.getValue();
			}
		};
		if (Display.getCurrent() != null) r.run();
		else Display.getDefault().syncExec(r);
		return result[0];
	}
}
