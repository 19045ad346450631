// Stand-in for the maker's absent SWT application framework: start-up, check and widget helpers shared by the windows and dialogs.
package com.briritix.swt;

import com.briritix.util.Licensing;

import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class SWTUtil {
	/** Whether trees show their grid lines: the platform's custom (on for Windows). */
	public static final boolean SWT_TREE_LINES_VISIBLE = "win32".equals(SWT.getPlatform());

	/** Background of a field holding invalid input. */
	public static Color colorFieldError;
	/** Background of a warning. */
	public static Color colorFieldWarning;

	static {
		try {
			colorFieldError = SWTResourceManager.getColor(255, 204, 204);
			colorFieldWarning = SWTResourceManager.getColor(255, 244, 184);
		} catch (SWTError e) {
			// No display: left null; checkGUIConfig reports the problem.
		}
	}

	private SWTUtil() {
	}

	/**
	 * Checks that the graphical interface can start (the display opens). On failure, with report set, says
	 * why on standard error, and with exitOnFailure set, ends the process. Returns true when usable.
	 */
	public static boolean checkGUIConfig(String appCode, boolean report, boolean exitOnFailure) {
		try {
			Display.getDefault();
			return true;
		} catch (SWTError | UnsatisfiedLinkError | NoClassDefFoundError e) {
			if (report) {
				System.err.println(appCode + ": the graphical interface cannot start: " + e.getMessage());
			}
			if (exitOnFailure) {
				System.exit(1);
			}
			return false;
		}
	}

	/** Shows a blocking error box before the application is set up (also when the display cannot open: standard error). */
	public static void emergencyStartupDialog(String message) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			try {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setText("Start-up Error");
				box.setMessage(message != null ? message : "");
				box.open();
			} finally {
				shell.dispose();
			}
		} catch (SWTError e) {
			System.err.println(message);
		}
	}

	/**
	 * Sets up app: its name (getAppName), its icon (the default image of its windows and dialogs) and its
	 * closing listener; the name and version also go to the display.
	 */
	public static void initialiseApp(MultiApplication app, String appName, String description, Image appIcon,
			String version, MultiApplicationClosingListener listener) {
		app.setDetails(appName, appIcon, listener);
		Display.setAppName(appName);
		Display.setAppVersion(version);
		if (appIcon != null) {
			Window.setDefaultImage(appIcon);
		}
	}

	/**
	 * Whether the process may carry on with an operation that needs administrator rights (starting or
	 * stopping a server). On Windows the rights are tested with "net session", which only an elevated
	 * process may run; when they are missing the user is told and false returned. Elsewhere no rights are
	 * needed.
	 */
	public static boolean checkPrivilegeLevel(Shell shell, MultiApplication app) {
		if (!System.getProperty("os.name", "").startsWith("Windows")) {
			return true;
		}
		boolean elevated = false;
		try {
			Process p = new ProcessBuilder("net", "session").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			elevated = p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0;
			p.destroy();
		} catch (Exception e) {
			elevated = false;
		}
		if (!elevated) {
			String name = app != null && app.getAppName() != null ? app.getAppName() : "this application";
			MessageDialog.openError(getShell(shell), "Insufficient Privileges",
					"This operation needs administrator rights.\n\nPlease run " + name + " as Administrator.");
		}
		return elevated;
	}

	/**
	 * The licence check for the directory server product. It always refuses: it tells the user that the
	 * server product is not licensed and returns false.
	 */
	public static boolean isServerLicensed(Shell shell, Licensing.LicensedProduct product) {
		MessageDialog.openError(getShell(shell), "Not Licensed",
				"The directory server product (" + product + ") is not licensed on this system, "
						+ "so this operation cannot be carried out.");
		return false;
	}

	/**
	 * shell when it is usable; otherwise a usable parent on the default display (the active shell, the
	 * application's current window, any open shell), or null.
	 */
	public static Shell getShell(Shell shell) {
		if (shell != null && !shell.isDisposed()) {
			return shell;
		}
		Display display = Display.getCurrent();
		if (display != null) {
			Shell active = display.getActiveShell();
			if (active != null && !active.isDisposed()) {
				return active;
			}
		}
		MultiApplication app = MultiApplication.getInstance();
		if (app != null) {
			MultiWindow w = app.getCurrentWindow();
			if (w instanceof BriritixAppWindow && !((BriritixAppWindow) w).isDisposed()) {
				return ((BriritixAppWindow) w).shell;
			}
		}
		if (display != null) {
			for (Shell s : display.getShells()) {
				if (!s.isDisposed() && s.isVisible()) {
					return s;
				}
			}
		}
		return null;
	}

	public static boolean isWidgetThere(Widget w) {
		return w != null && !w.isDisposed();
	}

	public static GridLayout setGridLayout(Composite c, int numColumns) {
		GridLayout layout = new GridLayout(numColumns, false);
		c.setLayout(layout);
		return layout;
	}

	/**
	 * error: gives c the error background. Otherwise restores the default colours, or, with grayIfGhost,
	 * the widget (grey) background while c is disabled.
	 */
	public static void showErrorColors(Control c, boolean error, boolean grayIfGhost) {
		if (!isWidgetThere(c)) {
			return;
		}
		if (error) {
			c.setBackground(colorFieldError);
		} else if (grayIfGhost && !c.isEnabled()) {
			c.setBackground(c.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		} else {
			c.setBackground(null);
		}
	}

	/** A composite with numColumns grid columns inside a vertically scrolling ScrolledComposite made as a child of parent. */
	public static Composite createCompositeWithScrollBars(Composite parent, int numColumns) {
		return createScrolled(parent, numColumns, SWT.V_SCROLL, true);
	}

	/** As createCompositeWithScrollBars, scrolling both ways; style is added to the ScrolledComposite's. */
	public static Composite createCompositeWithBothScrollBars(Composite parent, int numColumns, int style) {
		return createScrolled(parent, numColumns, style | SWT.H_SCROLL | SWT.V_SCROLL, false);
	}

	private static Composite createScrolled(Composite parent, int numColumns, int style, final boolean verticalOnly) {
		final ScrolledComposite sc = new ScrolledComposite(parent, style);
		Layout parentLayout = parent.getLayout();
		if (parentLayout == null || parentLayout instanceof GridLayout) {
			sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		final Composite inner = new Composite(sc, SWT.NONE);
		inner.setLayout(new GridLayout(numColumns, false));
		sc.setContent(inner);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		// The content is added later (and its layout may be replaced), so the minimum size is worked out
		// whenever the scrolled area changes size.
		sc.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				Rectangle area = sc.getClientArea();
				Point size = inner.computeSize(verticalOnly ? area.width : SWT.DEFAULT, SWT.DEFAULT);
				sc.setMinSize(verticalOnly ? 0 : size.x, size.y);
			}
		});
		return inner;
	}

	/** chars average characters of c's font, in pixels. */
	public static int convertWidthInCharsToPixels(Control c, int chars) {
		GC gc = new GC(c);
		try {
			gc.setFont(c.getFont());
			FontMetrics fm = gc.getFontMetrics();
			return Dialog.convertWidthInCharsToPixels(fm, chars);
		} finally {
			gc.dispose();
		}
	}
}
