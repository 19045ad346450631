// Stand-in for the maker's absent SWT application framework: told when the application is about to end.
package com.briritix.swt;

public interface MultiApplicationClosingListener {
	/** Asked before the application ends; false keeps it running. */
	boolean canClose();

	/** Told once the application is ending, after the last window has gone. */
	void isClosing();
}
