package com.briritix.d3m;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;

/** Helpers of the main-window job tests: a passphrase-protected profile store, widget lookup and user actions. */
final class JobsKit {
	static final String PASSPHRASE = "tc-passphrase";
	private static boolean setPassphrase;

	private JobsKit() {
	}

	/** Opens the store and protects it with this kit's passphrase, so that profile passwords are kept. */
	static BindProfileList openStore() throws Exception {
		if (BriritixBindProfiles.getBindProfileList() == null) {
			BriritixBindProfiles.open(null);
		}
		String current = storePassphrase();
		if (!setPassphrase && !PASSPHRASE.equals(current)) {
			previousPassphrase = current;
			BriritixBindProfiles.changePassphrase(PASSPHRASE);
			setPassphrase = true;
		}
		return BriritixBindProfiles.getBindProfileList();
	}

	private static String previousPassphrase;

	/** The passphrase the open store was opened or protected with, or null. */
	private static String storePassphrase() throws Exception {
		Field f = BriritixBindProfiles.class.getDeclaredField("passphrase");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	static void addProfiles(BindProfile... bps) throws Exception {
		BindProfileList bpl = openStore();
		for (BindProfile bp : bps) {
			bpl.addProfile(bp);
		}
		bpl.saveConfiguration();
	}

	/** Removes the profiles of these display names and gives the store back the passphrase it had (or none). */
	static void restoreStore(String... names) throws Exception {
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		if (bpl == null) {
			return;
		}
		for (BindProfile bp : new ArrayList<BindProfile>(bpl.getProfiles())) {
			for (String n : names) {
				if (n.equals(bp.getDisplayName())) {
					bpl.removeBindProfile(bp);
				}
			}
		}
		if (setPassphrase) {
			BriritixBindProfiles.changePassphrase(previousPassphrase);
			setPassphrase = false;
		} else {
			bpl.saveConfiguration();
		}
	}

	static BindProfile profile(String name) {
		for (BindProfile bp : BriritixBindProfiles.getBindProfileList().getProfiles()) {
			if (name.equals(bp.getDisplayName())) {
				return bp;
			}
		}
		return null;
	}

	/** Starts the console, answers its passphrase question and runs script in its event loop. */
	static void console(Consumer<DSAWindow> script) throws Exception {
		drain();
		final long end = System.currentTimeMillis() + 20000;
		TestEnv.display().timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : TestEnv.display().getShells()) {
					if (s.getParent() != null && s.isVisible() && org.eclipse.swt.widgets.Display.getAppName().equals(s.getText())) {
						Text t = find(s, Text.class);
						if (t != null) {
							t.setText(PASSPHRASE);
							TestEnv.press(TestEnv.button(s, "OK"));
							return;
						}
					}
				}
				if (System.currentTimeMillis() < end) {
					TestEnv.display().timerExec(50, this);
				}
			}
		});
		try {
			TestEnv.runConsole(w -> {
				try {
					script.accept(w);
				} finally {
					closeLateDialogs();
				}
			});
		} finally {
			consoleEnded = true;
			drain();
		}
	}

	/**
	 * TestEnv.waitUntil, but a runnable that an earlier, closed console's background work left behind and
	 * that fails on its disposed widgets does not end the wait.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			try {
				TestEnv.waitUntil(condition, Math.max(1, end - System.currentTimeMillis()));
				return;
			} catch (org.eclipse.swt.SWTException e) {
				if (System.currentTimeMillis() > end || !String.valueOf(e.getMessage()).contains("Widget is disposed")) {
					throw e;
				}
			}
		}
	}

	static void pumpFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end, millis + 1000);
	}

	/** Until main returns, closes dialogs that background tasks of a finished console still open (e.g. a late error). */
	static void closeLateDialogs() {
		consoleEnded = false;
		TestEnv.display().timerExec(200, new Runnable() {
			public void run() {
				for (Shell s : TestEnv.display().getShells()) {
					if (!s.isDisposed() && s.getParent() != null) {
						s.dispose();
					}
				}
				if (!consoleEnded) {
					TestEnv.display().timerExec(200, this);
				}
			}
		});
	}

	private static volatile boolean consoleEnded;

	/** Runs what earlier consoles' background work left queued; such runnables may fail on closed windows. */
	static void drain() {
		long end = System.currentTimeMillis() + 4000;
		long quiet = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < Math.min(end, quiet)) {
			try {
				if (TestEnv.display().readAndDispatch()) {
					quiet = System.currentTimeMillis() + 1000;
				} else {
					Thread.sleep(10);
				}
			} catch (RuntimeException | InterruptedException e) {
				// a runnable for a window that is gone
				quiet = System.currentTimeMillis() + 1000;
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Calls a private no-argument method of the window (code that sits behind the licence check). */
	static void call(Object o, String method) throws Exception {
		Method m = o.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(o);
	}

	static <T extends Control> T find(Composite c, Class<T> type) {
		for (Control k : c.getChildren()) {
			if (type.isInstance(k)) {
				return type.cast(k);
			}
			if (k instanceof Composite) {
				T t = find((Composite) k, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static String plain(String s) {
		int tab = s.indexOf('\t');
		return (tab < 0 ? s : s.substring(0, tab)).replace("&", "").trim();
	}

	static ToolItem tool(DSAWindow w, String text) {
		for (ToolItem t : w.toolbar.getItems()) {
			if (plain(t.getText()).equals(text)) {
				return t;
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	static MenuItem item(Menu m, String text) {
		for (MenuItem i : m.getItems()) {
			if (plain(i.getText()).equals(text)) {
				return i;
			}
		}
		return null;
	}

	/** The File menu item, after the menu was shown (which sets its enablement). */
	static MenuItem fileItem(DSAWindow w, String text) {
		Menu file = w.shell.getMenuBar().getItem(0).getMenu();
		file.notifyListeners(SWT.Show, new Event());
		return item(file, text);
	}

	/** The item of a pop-up menu of the window (such as a tool item's drop-down), after the menu was shown. */
	static MenuItem popupItem(DSAWindow w, String text) {
		Menu[] menus = field(w.shell, "menus");
		for (Menu m : menus) {
			if (m != null && !m.isDisposed() && item(m, text) != null) {
				m.notifyListeners(SWT.Show, new Event());
				return item(m, text);
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Chooses the item as a user does; a radio item takes the selection from its siblings. */
	static void choose(Widget w) {
		if (w instanceof MenuItem && (w.getStyle() & SWT.RADIO) != 0) {
			for (MenuItem o : ((MenuItem) w).getParent().getItems()) {
				if (o != w && o.getSelection()) {
					o.setSelection(false);
					o.notifyListeners(SWT.Selection, new Event());
				}
			}
			((MenuItem) w).setSelection(true);
		}
		boolean enabled = w instanceof MenuItem ? ((MenuItem) w).isEnabled() : ((ToolItem) w).isEnabled();
		if (!enabled) {
			throw new AssertionError(w + " is disabled");
		}
		w.notifyListeners(SWT.Selection, new Event());
	}

	static Table table(DSAWindow w) {
		return find((Composite) field(w, "managedListBrowser"), Table.class);
	}

	static TableItem row(DSAWindow w, String name) {
		for (TableItem i : table(w).getItems()) {
			if (name.equals(i.getText(0))) {
				return i;
			}
		}
		return null;
	}

	/** The row's tooltip, as the list's tooltip provider gives it. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static String tip(DSAWindow w, String name) {
		Object provider = field(field(w, "managedListBrowser"), "toolTipProvider");
		return ((com.briritix.swt.widgets.ListBrowser.ToolTipProvider) provider).getToolTip(row(w, name).getData());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void selectRow(DSAWindow w, String name) {
		com.briritix.swt.widgets.ListBrowser lb = field(w, "managedListBrowser");
		lb.setSelected(row(w, name).getData());
	}

	static String status(DSAWindow w) {
		return ((Label) field(w, "statusText")).getText();
	}

	static Shell shell(String title) {
		for (Shell s : TestEnv.display().getShells()) {
			if (!s.isDisposed() && title.equals(s.getText())) {
				return s;
			}
		}
		return null;
	}

	/** All text of a dialog's labels. */
	static String texts(Composite c) {
		StringBuilder b = new StringBuilder();
		for (Control k : c.getChildren()) {
			if (k instanceof Label) {
				b.append(((Label) k).getText()).append('\n');
			} else if (k instanceof Composite) {
				b.append(texts((Composite) k));
			}
		}
		return b.toString();
	}

	/** Count of visible native GTK message dialogs (SWT's MessageBox is not an SWT shell). */
	static int nativeDialogs() {
		int n = 0;
		long list = GTK.gtk_window_list_toplevels();
		for (long l = list; l != 0; l = OS.g_list_next(l)) {
			long w = OS.g_list_data(l);
			if (GTK.gtk_widget_get_visible(w)
					&& "GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) {
				n++;
			}
		}
		OS.g_list_free(list);
		return n;
	}

	/** Once a native message box is shown, presses Return in it (its default answer) and records that in seen. */
	static void answerMessageBox(List<String> seen, String note) {
		TestEnv.display().timerExec(100, new Runnable() {
			public void run() {
				if (nativeDialogs() == 0) {
					TestEnv.display().timerExec(100, this);
					return;
				}
				seen.add(note);
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event e = new Event();
					e.type = type;
					e.keyCode = SWT.CR;
					e.character = SWT.CR;
					TestEnv.display().post(e);
				}
			}
		});
	}
}
