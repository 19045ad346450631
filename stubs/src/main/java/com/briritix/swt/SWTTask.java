// Stand-in for the maker's absent SWT application framework: runs work on the SWT user-interface thread.
package com.briritix.swt;

import org.eclipse.swt.widgets.Display;

public class SWTTask {
	private SWTTask() {
	}

	/** Queues r to run on the UI thread, from the event loop (also when called before the loop starts). */
	public static void foregroundExec(Runnable r) {
		Display.getDefault().asyncExec(r);
	}
}
