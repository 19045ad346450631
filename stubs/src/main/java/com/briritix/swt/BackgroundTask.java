// Stand-in for the maker's absent SWT application framework: runs background() on a worker thread, then foreground() or exception(e) on the UI thread.
package com.briritix.swt;

import com.briritix.util.Logger;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class BackgroundTask {
	private static final Logger logger = Logger.getLogger();

	private final String taskName;
	private volatile boolean finished = false;

	/** taskName is shown on the status line of the window the task runs for. */
	public BackgroundTask(String taskName) {
		this.taskName = taskName;
	}

	/** The work; runs on a worker thread and must not touch widgets. */
	public abstract void background() throws Exception;

	/** Runs on the UI thread after background() completed normally. */
	public void foreground() throws Exception {
	}

	/**
	 * Runs on the UI thread when background() or foreground() threw e. Returns true when e was dealt with;
	 * otherwise the task reports it in an error dialog.
	 */
	public boolean exception(Exception e) {
		return false;
	}

	/** Starts the task and returns at once. */
	public void start() {
		run(false);
	}

	/** Runs the task and returns once foreground() or exception() has finished; the display keeps working meanwhile. */
	public void syncStart() {
		run(true);
	}

	public static void start(BackgroundTask task) {
		task.start();
	}

	public static void syncStart(BackgroundTask task) {
		task.syncStart();
	}

	private void run(boolean wait) {
		final Display display = Display.getDefault();
		final boolean onUIThread = display.getThread() == Thread.currentThread();
		finished = false;
		final BriritixAppWindow window = onUIThread ? findWindow(display) : null;
		if (window != null) {
			window.taskStarted(taskName);
		}
		Thread worker = new Thread(new Runnable() {
			public void run() {
				final Exception failure = runBackground();
				try {
					display.asyncExec(new Runnable() {
						public void run() {
							finish(window, failure);
						}
					});
				} catch (SWTException e) {
					// The display went away meanwhile; nobody is left to tell.
					done();
				}
			}
		}, "BackgroundTask: " + taskName);
		worker.setDaemon(true);
		worker.start();
		if (!wait) {
			return;
		}
		if (onUIThread) {
			while (!finished && !display.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} else {
			synchronized (this) {
				while (!finished && !display.isDisposed()) {
					try {
						wait(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}

	private synchronized void done() {
		finished = true;
		notifyAll();
	}

	private Exception runBackground() {
		try {
			background();
			return null;
		} catch (Exception e) {
			return e;
		} catch (Error e) {
			return new RuntimeException(e);
		}
	}

	/** On the UI thread: ends the busy state, then runs foreground() or the exception handling. */
	private void finish(BriritixAppWindow window, Exception failure) {
		try {
			if (window != null) {
				window.taskEnded(taskName);
			}
			if (failure == null) {
				try {
					foreground();
				} catch (Exception e) {
					handle(e);
				}
			} else {
				handle(failure);
			}
		} finally {
			done();
		}
	}

	private void handle(Exception e) {
		boolean handled;
		try {
			handled = exception(e);
		} catch (RuntimeException e2) {
			e2.addSuppressed(e);
			report(e2);
			return;
		}
		if (!handled) {
			report(e);
		}
	}

	/** Tells the user about an exception that the task did not handle. */
	private void report(Exception e) {
		logger.warning("Unhandled exception in task \"" + taskName + "\"", e);
		String msg = e.getLocalizedMessage();
		Shell parent = SWTUtil.getShell(null);
		MessageDialog.openError(parent, "Unexpected Error",
				"An unexpected error occurred while running the task \"" + taskName + "\":\n\n"
						+ e.getClass().getName() + (msg != null ? ": " + msg : ""));
	}

	/** The window whose shell (or an ancestor of it) is active, else the application's current window. */
	private static BriritixAppWindow findWindow(Display display) {
		MultiApplication app = MultiApplication.getInstance();
		if (app == null) {
			return null;
		}
		for (Shell s = display.getActiveShell(); s != null; s = s.getParent() instanceof Shell ? (Shell) s.getParent() : null) {
			for (Iterator<MultiWindow> it = app.windowIterator(); it.hasNext();) {
				MultiWindow w = it.next();
				if (w instanceof BriritixAppWindow && ((BriritixAppWindow) w).shell == s) {
					return (BriritixAppWindow) w;
				}
			}
		}
		MultiWindow w = app.getCurrentWindow();
		return w instanceof BriritixAppWindow ? (BriritixAppWindow) w : null;
	}
}
