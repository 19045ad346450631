// Stand-in for the maker's absent SWT application framework: debounces input checks; run() goes on the UI thread once typing pauses.
package com.briritix.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

public abstract class DelayCheck implements Runnable {
	/** Pause in typing, in milliseconds, after which the check runs. */
	private static final int DELAY = 500;

	private final Display display;
	private boolean pending = false;
	private final Runnable timer = new Runnable() {
		public void run() {
			if (pending) {
				pending = false;
				check();
			}
		}
	};

	public DelayCheck() {
		Display d = Display.getCurrent();
		display = d != null ? d : Display.getDefault();
	}

	/** The check; runs on the UI thread. */
	public abstract void run();

	/** (Re)arms the timer: run() follows DELAY ms after the last start(). */
	public void start() {
		if (display.isDisposed()) {
			return;
		}
		display.timerExec(-1, timer);
		pending = true;
		display.timerExec(DELAY, timer);
	}

	/** Drops any pending timer and runs the check now. */
	public void force() {
		cancel();
		check();
	}

	/** Runs the check; one whose widgets have gone with their window is dropped. */
	private void check() {
		try {
			run();
		} catch (SWTException e) {
			if (e.code != SWT.ERROR_WIDGET_DISPOSED)
				throw e;
		}
	}

	/** Drops a pending run. */
	public void cancel() {
		if (pending && !display.isDisposed()) {
			display.timerExec(-1, timer);
		}
		pending = false;
	}
}
