// Stand-in for the maker's absent directory GUI library: runs background() on its own thread, then foreground() (or exception() when background failed) afterwards.
package com.briritix.dsapigui;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

public abstract class ParallelThread {
	private static final Logger LOG = Logger.getLogger(ParallelThread.class.getName());

	public abstract void background() throws Exception;

	public abstract void foreground();

	/** Called instead of foreground() when background() threw; true means handled. */
	public boolean exception(Exception e) {
		return false;
	}

	/**
	 * Returns at once. With uiThread true, foreground()/exception() run on the SWT UI thread
	 * of the display current at this call (or the default display); otherwise on the worker thread.
	 */
	public void start(final boolean uiThread) {
		Display current = Display.getCurrent();
		final Display display = uiThread ? (current != null ? current : Display.getDefault()) : null;
		Thread t = new Thread(new Runnable() {
			public void run() {
				Exception failure = null;
				try {
					background();
				} catch (Exception e) {
					failure = e;
				}
				final Exception f = failure;
				Runnable after = new Runnable() {
					public void run() {
						finish(f);
					}
				};
				if (display == null) {
					after.run();
				} else if (!display.isDisposed()) {
					try {
						display.asyncExec(after);
					} catch (RuntimeException e) {
						// the display went away meanwhile: nothing left to update
					}
				}
			}
		}, "ParallelThread");
		t.setDaemon(true);
		t.start();
	}

	private void finish(Exception failure) {
		try {
			if (failure == null) {
				foreground();
			} else if (!exception(failure)) {
				LOG.log(Level.WARNING, "Unhandled exception in background work", failure);
			}
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "Unhandled exception in foreground work", e);
		}
	}
}
