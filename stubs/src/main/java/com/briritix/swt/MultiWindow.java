// Stand-in for the maker's absent SWT application framework: a window that belongs to a MultiApplication.
package com.briritix.swt;

public abstract class MultiWindow {
	/** Factory for a further window of the same kind, e.g. when windows are restored; null when there is none. */
	public abstract MultiWindow getNewWindow(MultiApplication app);
}
