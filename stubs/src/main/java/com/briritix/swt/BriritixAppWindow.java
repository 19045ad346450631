// Stand-in for the maker's absent SWT application framework: an application window (shell, File menu, contents, status line) registered with its MultiApplication.
package com.briritix.swt;

import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public abstract class BriritixAppWindow extends MultiWindow {
	protected static Logger logger = Logger.getLogger();

	public Shell shell;
	protected MultiApplication app;
	/** Tab folder for views; subclasses that show no views dispose it. */
	protected TabFolder viewTabFolder;
	/** The drop-down of the File menu; subclasses add their items in addFileMenuOptions(). */
	protected Menu fileMenu;
	/** The status line below the contents. */
	protected Label statusText;
	/** While set (e.g. the name of a running background task), shown on the status line in place of the window's own message. */
	protected String statusOverride;

	/** Closing the main window ends the application. */
	private final boolean mainWindow;
	private boolean contentsCreated = false;
	/** Names of the background tasks running for this window, latest last. */
	private final List<String> runningTasks = new ArrayList<String>();

	/**
	 * Creates the window's shell (not yet opened) and registers the window with app. The contents are made
	 * by createContents(), which the subclass constructor calls once its own fields are set.
	 *
	 * @param onTop keeps the window above the other windows
	 * @param mainWindow closing this window ends the application
	 */
	public BriritixAppWindow(MultiApplication app, String title, boolean onTop, boolean mainWindow) {
		this.app = app;
		this.mainWindow = mainWindow;
		shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM | (onTop ? SWT.ON_TOP : 0));
		if (title != null) {
			shell.setText(title);
		}
		if (app.getAppIcon() != null) {
			shell.setImage(app.getAppIcon());
		}
		shell.setLayout(new GridLayout(1, false));

		viewTabFolder = new TabFolder(shell, SWT.TOP);
		viewTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewTabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onCurrentViewChange();
			}
		});

		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// The title bar's close goes through close(), so subclasses' overrides run.
				event.doit = false;
				close(true);
			}
		});
		shell.addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event event) {
				BriritixAppWindow.this.app.setCurrentWindow(BriritixAppWindow.this);
			}
		});
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				BriritixAppWindow.this.app.removeWindow(BriritixAppWindow.this);
			}
		});
		app.addWindow(this);
	}

	/**
	 * Builds the menu bar with the File menu, the window's contents (createWindowContents), the window's
	 * File menu items (addFileMenuOptions) followed by Exit, and the status line below the contents; then
	 * sizes the shell to width x height (-1: its preferred size), places it at location (null: centred) and
	 * opens it.
	 */
	protected void createContents(int width, int height, Point location) {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
		fileItem.setText("&File");
		fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileItem.setMenu(fileMenu);

		createWindowContents();

		statusText = new Label(shell, SWT.NONE);
		statusText.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));

		addFileMenuOptions();
		if (fileMenu.getItemCount() > 0) {
			new MenuItem(fileMenu, SWT.SEPARATOR);
		}
		MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);
		exitItem.setText("E&xit\tCtrl+Q");
		exitItem.setAccelerator(SWT.CTRL | 'q');
		exitItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				app.exit();
			}
		});
		contentsCreated = true;

		Point pref = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
		int w = Math.min(width < 0 ? pref.x : width, area.width);
		int h = Math.min(height < 0 ? pref.y : height, area.height);
		shell.setSize(w, h);
		if (location != null) {
			shell.setLocation(location);
		} else {
			shell.setLocation(area.x + (area.width - w) / 2, area.y + (area.height - h) / 2);
		}
		shell.open();
	}

	/** Adds the window's contents to shell (which has a one-column GridLayout). */
	protected abstract void createWindowContents();

	/** Adds the window's own items to fileMenu; Exit follows them. */
	protected void addFileMenuOptions() {
	}

	/** Writes the status line: statusOverride when set. Subclasses add their own message. */
	public void updateStatus() {
		if (SWTUtil.isWidgetThere(statusText)) {
			statusText.setText(statusOverride != null ? statusOverride : "");
		}
	}

	/** Called when the selected view tab changes. */
	public void onCurrentViewChange() {
	}

	/** Locks (false) or unlocks (true) the window's contents, e.g. while a background task runs. */
	protected void enableGUI(boolean enable) {
		for (Control c : shell.getChildren()) {
			if (c != statusText) {
				c.setEnabled(enable);
			}
		}
	}

	public MultiApplication getMultiApplication() {
		return app;
	}

	boolean isMainWindow() {
		return mainWindow;
	}

	/**
	 * Closes the window and removes it from the application. When it is the main or the last window, the
	 * application ends with it: with confirmClose the application's closing listener is asked first (false
	 * leaves everything open), and the main window closes the other windows too. Returns true when closed.
	 */
	public boolean close(boolean confirmClose) {
		if (isDisposed()) {
			app.removeWindow(this);
			return true;
		}
		boolean ending = mainWindow || app.isOnlyWindow(this);
		if (ending && confirmClose && !app.mayClose()) {
			return false;
		}
		if (mainWindow) {
			for (Iterator<MultiWindow> it = app.windowIterator(); it.hasNext();) {
				MultiWindow w = it.next();
				if (w != this && w instanceof BriritixAppWindow && !((BriritixAppWindow) w).isDisposed()) {
					((BriritixAppWindow) w).close(false);
				}
			}
		}
		shell.dispose();
		app.removeWindow(this);
		return true;
	}

	public boolean isDisposed() {
		return shell == null || shell.isDisposed();
	}

	/** A background task started for this window: its name goes on the status line and the window is locked. */
	void taskStarted(String taskName) {
		if (isDisposed() || !contentsCreated) {
			return;
		}
		runningTasks.add(taskName);
		statusOverride = taskName;
		updateStatus();
		if (runningTasks.size() == 1) {
			enableGUI(false);
		}
	}

	/** A background task of this window has ended: the status line and the window return to normal once none runs. */
	void taskEnded(String taskName) {
		if (!runningTasks.remove(taskName) || isDisposed()) {
			return;
		}
		statusOverride = runningTasks.isEmpty() ? null : runningTasks.get(runningTasks.size() - 1);
		updateStatus();
		if (runningTasks.isEmpty()) {
			enableGUI(true);
		}
	}
}
