// Stand-in for the maker's absent SWT application framework: the application object, holding its open windows and running the SWT event loop.
package com.briritix.swt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class MultiApplication {
	/** Identifies this running application, e.g. to tell its own drag-and-drop data from another's. */
	public static final long appID = new SecureRandom().nextLong();

	/** The application most recently created; BackgroundTask finds its windows here. */
	private static MultiApplication instance = null;

	private final List<MultiWindow> windows = new ArrayList<MultiWindow>();
	private MultiWindow currentWindow = null;
	private String appName = null;
	private Image appIcon = null;
	private MultiApplicationClosingListener closingListener = null;
	/** Set once the closing listener has agreed to the end of the application. */
	private boolean closingAgreed = false;

	public MultiApplication() {
		instance = this;
	}

	static MultiApplication getInstance() {
		return instance;
	}

	/** Filled by SWTUtil.initialiseApp. */
	void setDetails(String appName, Image appIcon, MultiApplicationClosingListener listener) {
		this.appName = appName;
		this.appIcon = appIcon;
		this.closingListener = listener;
	}

	public String getAppName() {
		return appName;
	}

	Image getAppIcon() {
		return appIcon;
	}

	synchronized void addWindow(MultiWindow w) {
		if (!windows.contains(w)) {
			windows.add(w);
		}
		currentWindow = w;
	}

	synchronized void removeWindow(MultiWindow w) {
		windows.remove(w);
		if (currentWindow == w) {
			currentWindow = windows.isEmpty() ? null : windows.get(windows.size() - 1);
		}
		Display d = Display.getCurrent();
		if (windows.isEmpty() && d != null) {
			// Lets the event loop in run() notice that the last window has gone.
			d.wake();
		}
	}

	synchronized void setCurrentWindow(MultiWindow w) {
		if (windows.contains(w)) {
			currentWindow = w;
		}
	}

	synchronized boolean isOnlyWindow(MultiWindow w) {
		return windows.size() == 1 && windows.get(0) == w;
	}

	synchronized int getWindowCount() {
		return windows.size();
	}

	/** The open windows, in the order they were opened; a snapshot, so windows may close while it is used. */
	public synchronized Iterator<MultiWindow> windowIterator() {
		return new ArrayList<MultiWindow>(windows).iterator();
	}

	/** The active window, else the one opened or activated last; null when none is open. */
	public synchronized MultiWindow getCurrentWindow() {
		return currentWindow;
	}

	/**
	 * Prepares the application to run: makes sure the display exists on this (the UI) thread and, when
	 * restoreWindows is set, asks every open window for a companion window through getNewWindow. Without it
	 * no window is created, so getCurrentWindow() stays null until the program opens one.
	 */
	public void load(boolean restoreWindows) {
		Display.getDefault();
		if (restoreWindows) {
			for (Iterator<MultiWindow> it = windowIterator(); it.hasNext();) {
				MultiWindow w = it.next().getNewWindow(this);
				if (w != null) {
					addWindow(w);
				}
			}
		}
	}

	/**
	 * Asks the closing listener (once) whether the application may end; true when it may.
	 */
	boolean mayClose() {
		if (closingAgreed) {
			return true;
		}
		if (closingListener != null && !closingListener.canClose()) {
			return false;
		}
		closingAgreed = true;
		return true;
	}

	/**
	 * Ends the application: when the closing listener agrees, closes every window (the main one last).
	 * Returns false when the listener refused.
	 */
	boolean exit() {
		if (!mayClose()) {
			return false;
		}
		List<MultiWindow> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<MultiWindow>(windows);
		}
		BriritixAppWindow main = null;
		for (MultiWindow w : snapshot) {
			if (w instanceof BriritixAppWindow) {
				BriritixAppWindow bw = (BriritixAppWindow) w;
				if (bw.isMainWindow()) {
					main = bw;
				} else if (!bw.isDisposed()) {
					bw.close(false);
				}
			} else {
				removeWindow(w);
			}
		}
		if (main != null && !main.isDisposed()) {
			main.close(false);
		}
		return true;
	}

	/**
	 * Runs the SWT event loop on the calling (UI) thread until the last window has closed. Runnables queued
	 * before (e.g. by SWTTask.foregroundExec) run inside the loop. At the end the closing listener is asked
	 * canClose() (unless it already agreed when the last window closed) and then told isClosing().
	 */
	public void run() {
		Display display = Display.getDefault();
		while (!display.isDisposed() && getWindowCount() > 0) {
			if (!dispatch(display)) {
				if (getWindowCount() == 0) {
					break;
				}
				display.sleep();
			}
		}
		// Runnables still queued (e.g. by background work for windows now closed) run before the end.
		while (!display.isDisposed() && dispatch(display)) {
		}
		if (!closingAgreed && closingListener != null) {
			// Nothing is left open to keep, so the answer cannot stop the end; the listener still tidies up.
			closingListener.canClose();
		}
		closingAgreed = true;
		if (closingListener != null) {
			closingListener.isClosing();
		}
		// The display is left for the process's end: background work of closed windows may still ask for
		// Display.getDefault(), and a new console in the same process keeps using the shared images.
	}

	/** One turn of the event loop; an exception from an event or runnable is logged and the loop goes on. */
	private static boolean dispatch(Display display) {
		try {
			return display.readAndDispatch();
		} catch (RuntimeException e) {
			com.briritix.util.Logger.getLogger().warning("Unhandled exception in the event loop", e);
			return true;
		}
	}
}
