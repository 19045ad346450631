package com.briritix.d3m;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.swt.widgets.ListBrowser;

/** Helpers for T-B's tests: find widgets, menus and list rows of the console's windows as a user sees them. */
final class Ui {
	private Ui() {
	}

	static String strip(String s) {
		String t = s.replace("&", "");
		int tab = t.indexOf('\t');
		return (tab >= 0 ? t.substring(0, tab) : t).trim();
	}

	/** Every control under c, depth first. */
	static List<Control> all(Composite c) {
		List<Control> out = new ArrayList<>();
		for (Control k : c.getChildren()) {
			out.add(k);
			if (k instanceof Composite) {
				out.addAll(all((Composite) k));
			}
		}
		return out;
	}

	static <T> T find(Composite c, Class<T> type) {
		for (Control k : all(c)) {
			if (type.isInstance(k)) {
				return type.cast(k);
			}
		}
		return null;
	}

	/** The text field that follows the label with this text. */
	static Text textAfter(Composite c, String label) {
		for (Control k : all(c)) {
			if (k instanceof Label && strip(((Label) k).getText()).equals(label)) {
				Control[] kids = k.getParent().getChildren();
				for (int i = 0; i < kids.length - 1; i++) {
					if (kids[i] == k && kids[i + 1] instanceof Text) {
						return (Text) kids[i + 1];
					}
				}
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** The item with this text in m or its sub-menus (after telling each menu it is shown). */
	static MenuItem item(Menu m, String text) {
		m.notifyListeners(SWT.Show, new Event());
		for (MenuItem i : m.getItems()) {
			if (strip(i.getText()).equals(text)) {
				return i;
			}
			if (i.getMenu() != null) {
				MenuItem sub = item(i.getMenu(), text);
				if (sub != null) {
					return sub;
				}
			}
		}
		return null;
	}

	/** An item of the window's menu bar (File menu). */
	static MenuItem menuBarItem(Shell s, String text) {
		return item(s.getMenuBar(), text);
	}

	/** An item of one of the window's drop-down (pop-up) menus, as shown when its tool item is pressed. */
	static MenuItem dropDownItem(Shell s, String text) {
		Menu[] menus;
		try {
			Field f = Decorations.class.getDeclaredField("menus");
			f.setAccessible(true);
			menus = (Menu[]) f.get(s);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		for (Menu m : menus) {
			if (m != null && !m.isDisposed() && (m.getStyle() & SWT.POP_UP) != 0 && m.getParentItem() == null) {
				MenuItem i = item(m, text);
				if (i != null) {
					return i;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Chooses a menu item or presses a tool item as a user does; refuses a disabled one. */
	static void choose(org.eclipse.swt.widgets.Item i) {
		if (i instanceof MenuItem ? !((MenuItem) i).isEnabled() : !((ToolItem) i).isEnabled()) {
			throw new AssertionError("disabled: " + i.getText());
		}
		i.notifyListeners(SWT.Selection, new Event());
	}

	static ToolItem toolItem(Shell s, String text) {
		for (Control k : all(s)) {
			if (k instanceof ToolBar) {
				for (ToolItem t : ((ToolBar) k).getItems()) {
					if (strip(t.getText()).equals(text)) {
						return t;
					}
				}
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	/** The Directory Servers list of the main window. */
	@SuppressWarnings("unchecked")
	static ListBrowser<Object> serverList(DSAWindow w) {
		return find(w.shell, ListBrowser.class);
	}

	/** The first-column texts of the list's rows, in display order. */
	static List<String> rows(ListBrowser<?> lb) {
		List<String> out = new ArrayList<>();
		Table t = find(lb, Table.class);
		for (int i = 0; i < t.getItemCount(); i++) {
			out.add(t.getItem(i).getText(0));
		}
		return out;
	}

	static Object row(ListBrowser<Object> lb, String name) {
		Table t = find(lb, Table.class);
		for (int i = 0; i < t.getItemCount(); i++) {
			if (t.getItem(i).getText(0).equals(name)) {
				return t.getItem(i).getData();
			}
		}
		return null;
	}

	/** Selects the row as a click does. */
	static void select(ListBrowser<Object> lb, String name) {
		Object r = row(lb, name);
		if (r == null) {
			throw new AssertionError("no row " + name + " in " + rows(lb));
		}
		lb.setSelected(r);
	}

	/** The tooltip the list shows for the row. */
	@SuppressWarnings("unchecked")
	static String tooltip(ListBrowser<Object> lb, String name) {
		Object r = row(lb, name);
		if (r == null) {
			return null;
		}
		try {
			Field f = ListBrowser.class.getDeclaredField("toolTipProvider");
			f.setAccessible(true);
			return ((ListBrowser.ToolTipProvider<Object>) f.get(lb)).getToolTip(r);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The status line (the last label of the window). */
	static String status(Shell s) {
		Control[] kids = s.getChildren();
		return ((Label) kids[kids.length - 1]).getText();
	}

	/** Opens the bind-profile store (an empty one without passphrase if there is none). */
	static BindProfileList store() throws Exception {
		if (!BriritixBindProfiles.storeExists() || BriritixBindProfiles.getBindProfileList() == null) {
			if (!BriritixBindProfiles.open(null)) {
				throw new AssertionError("the bind-profile store is protected");
			}
		}
		return BriritixBindProfiles.getBindProfileList();
	}

	/** Removes the named profiles from the store (in memory and on disk). */
	static void removeProfiles(String... names) throws Exception {
		BindProfileList l = BriritixBindProfiles.getBindProfileList();
		if (l == null) {
			return;
		}
		for (BindProfile p : l.getProfiles()) {
			for (String n : names) {
				if (n.equals(p.getDisplayName()) || (p.getDisplayName() != null && p.getDisplayName().startsWith(n + " ("))) {
					l.removeBindProfile(p);
				}
			}
		}
		l.saveConfiguration();
	}

	private static final List<Throwable> failures = new ArrayList<>();

	/** TestEnv.whenShellOpens, but a failure in action is kept for check() and the dialog closed (no hang). */
	static void when(String title, java.util.function.Consumer<Shell> action) {
		TestEnv.whenShellOpens(title, s -> act(action, s));
	}

	/** Like when(), for the first dialog showing a label that starts with text (whatever its title). */
	static void whenLabel(String text, java.util.function.Consumer<Shell> action) {
		org.eclipse.swt.widgets.Display d = TestEnv.display();
		d.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) {
					if (!s.isDisposed() && s.isVisible() && s.getParent() != null) {
						for (Control k : all(s)) {
							if (k instanceof Label && ((Label) k).getText().startsWith(text)) {
								act(action, s);
								return;
							}
						}
					}
				}
				d.timerExec(50, this);
			}
		});
	}

	/** TestEnv.runConsole, with the event loop run before and after, for updates queued by closed windows. */
	static void console(java.util.function.Consumer<DSAWindow> script) throws Exception {
		settle(300);
		// an error the test did not expect fails it instead of leaving the dialog open for ever
		boolean[] on = { true };
		org.eclipse.swt.widgets.Display d = TestEnv.display();
		d.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : on[0] ? d.getShells() : new Shell[0]) {
					if (!s.isDisposed() && s.isVisible() && (s.getText().startsWith("Connect to directory server")
							|| s.getText().startsWith("Unexpected Error"))) {
						Label m = (Label) all(s).stream().filter(k -> k instanceof Label && !((Label) k).getText().isEmpty())
								.findFirst().orElse(null);
						failures.add(new AssertionError(s.getText() + ": " + (m == null ? "" : m.getText())));
						s.close();
					}
				}
				if (on[0]) {
					d.timerExec(100, this);
				}
			}
		});
		try {
			TestEnv.runConsole(script);
		} finally {
			on[0] = false;
		}
		settle(500);
		check();
	}

	/** Runs the event loop for a while, ignoring failures of runnables left by closed windows. */
	static void settle(long millis) {
		org.eclipse.swt.widgets.Display d = TestEnv.display();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				if (!d.readAndDispatch()) {
					Thread.sleep(10);
				}
			} catch (org.eclipse.swt.SWTException e) {
				// a closed window's late update
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static void act(java.util.function.Consumer<Shell> action, Shell s) {
		try {
			action.accept(s);
		} catch (Throwable t) {
			failures.add(t);
			if (!s.isDisposed()) {
				s.close();
			}
		}
	}

	/** Rethrows the first failure kept by when(). */
	static void check() {
		if (!failures.isEmpty()) {
			Throwable t = failures.get(0);
			failures.clear();
			throw new AssertionError(t.toString(), t);
		}
	}

	/** Presses the dialog button with this text. */
	static void pressButton(Shell s, String text) {
		org.eclipse.swt.widgets.Button b = TestEnv.button(s, text);
		if (b == null) {
			throw new AssertionError("no button " + text + " in " + s.getText());
		}
		if (!b.isEnabled()) {
			throw new AssertionError("button disabled: " + text + " in " + s.getText());
		}
		TestEnv.press(b);
	}
}
