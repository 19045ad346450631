// Stand-in for the maker's absent SWT application framework: supplies (and may store) the password for a context such as a key file.
package com.briritix.swt;

import org.eclipse.swt.widgets.Shell;

public interface IPasswordProvider {
	/** The password for the context, e.g. a key file. */
	String getPassword(Object context);

	/** Asks for and stores a password for the context; false when none was stored. */
	boolean setPassword(Shell shell, Object context);

	/** Says where the password comes from, for messages. */
	String getPasswordDescription();
}
