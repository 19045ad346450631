package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.editors.ConfigurationEditor;
import com.briritix.d3m.editors.D3MEditor;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

/** The server window's jobs (J24-J26), started from a connected server's window in the running console. */
public class ServerWindowJobsTest {
	private static TestEnv.Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestEnv.newServer("sw").start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	// ---- shared helpers (ConfigPagesJobsTest uses them too)

	/**
	 * Starts the console as D3MApp.main does, connects to s as Connect does once the console's new main window has
	 * loaded its bind profiles, and hands the server window to script; then closes every window so that main returns.
	 */
	static void inServerWindow(TestEnv.Server s, Consumer<D3MAppWindow> script) throws Exception {
		if (!BriritixBindProfiles.storeExists()) {
			BriritixBindProfiles.open(null);
		}
		BindProfile bp = s.profile();
		DSAWindow earlier = D3MApp.dsaWindow();
		org.eclipse.swt.widgets.Display d = TestEnv.display();
		Throwable[] failure = new Throwable[1];
		Runnable body = () -> {
			DSAWindow main = D3MApp.dsaWindow();
			try {
				// with no managed profile stored, loading them ends in this notice (the body runs inside it)
				for (Shell sh : d.getShells()) {
					if (!sh.isDisposed() && sh.getText().startsWith("No Managed")) {
						sh.close();
					}
				}
				BriritixBindProfiles.getBindProfileList().addProfile(bp);
				main.redisplayBindProfiles();
				script.accept(connect(bp));
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				closeDialogsFromNowOn();
				pump(300);
				DSAContextManager.removeAllContexts();
				BriritixBindProfiles.getBindProfileList().removeBindProfile(bp);
				main.close(false);
			}
		};
		// Waits without blocking main for its new window, then queues the body behind the profile loading.
		d.timerExec(50, new Runnable() {
			public void run() {
				DSAWindow w = D3MApp.dsaWindow();
				if (w == null || w == earlier || w.isDisposed()) {
					d.timerExec(50, this);
				} else {
					d.asyncExec(body);
				}
			}
		});
		D3MApp.main(new String[0]);
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** Closes every dialog that opens from now until the console ends, so that a late one cannot block its end. */
	static void closeDialogsFromNowOn() {
		org.eclipse.swt.widgets.Display d = TestEnv.display();
		DSAWindow main = D3MApp.dsaWindow();
		d.timerExec(100, new Runnable() {
			public void run() {
				if (main.isDisposed()) {
					return;
				}
				for (Shell s : d.getShells()) {
					if (!s.isDisposed() && s.isVisible() && s != main.shell && !s.getText().startsWith(main.shell.getText())
							&& !s.getText().contains(" - " + main.shell.getText())) {
						System.err.println("closing late dialog: " + s.getText());
						s.close();
					}
				}
				d.timerExec(100, this);
			}
		});
	}

	/**
	 * Runs the event loop until the condition holds, like TestEnv.waitUntil, but as the console's own loop does it
	 * logs and goes on past a runnable that fails on a widget of an earlier console (scan results may arrive late).
	 */
	static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		org.eclipse.swt.widgets.Display d = TestEnv.display();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				if (!d.readAndDispatch()) {
					Thread.sleep(10);
				}
			} catch (org.eclipse.swt.SWTException e) {
				System.err.println("ignored in the event loop: " + e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end, millis + 1000);
	}

	/** Connects as the Connect button does (D3MNonTaskUtil.manageDSA) and waits for the server window. */
	static D3MAppWindow connect(BindProfile bp) {
		D3MNonTaskUtil.manageDSA(bp, null);
		D3MAppWindow[] w = new D3MAppWindow[1];
		waitFor(() -> {
			for (D3MAppWindow x : D3MNonTaskUtil.getAllAppWindows()) {
				if (!x.isDisposed() && x.getDSAContext().getDS().getDirectoryServerDN().equals(bp.getKnownDsaDN())) {
					w[0] = x;
				}
			}
			return w[0] != null;
		}, 15000);
		pump(50);
		return w[0];
	}

	/** Drops the server's context (closing its window and session) and connects again: a new session. */
	static D3MAppWindow reconnect(D3MAppWindow w) {
		BindProfile bp = D3MUtil.getProfile(w.getDSAContext().getDS().getDirectoryServerDN());
		DSAContextManager.removeContext(bp.getKnownDsaDN());
		return connect(bp);
	}

	/** Presses the toolbar's Refresh and waits until the window shows the re-read data. */
	static void refresh(D3MAppWindow w) {
		Date before = w.getDSAContext().lastReload;
		waitWithoutError("Refresh directory server data", () -> toolItem(w, "Refresh").notifyListeners(SWT.Selection, new Event()),
				() -> w.getDSAContext().lastReload != before && statusLine(w).startsWith("Session is"));
	}

	static ToolItem toolItem(D3MAppWindow w, String text) {
		for (ToolItem i : w.toolbar.getItems()) {
			if (i.getText().trim().equals(text)) {
				return i;
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	static MenuItem fileMenuItem(D3MAppWindow w, String text) {
		for (MenuItem i : w.shell.getMenuBar().getItem(0).getMenu().getItems()) {
			if (i.getText().replace("&", "").equals(text)) {
				return i;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	static TabItem tab(D3MAppWindow w, String name) {
		for (Control c : w.shell.getChildren()) {
			if (c instanceof TabFolder) {
				for (TabItem i : ((TabFolder) c).getItems()) {
					if (i.getText().equals(name)) {
						return i;
					}
				}
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/** Selects the Configuration tab's page as a click on its tree item does. */
	static ConfigurationEditor page(D3MAppWindow w, String name) {
		ConfigurationEditor ed = (ConfigurationEditor) tab(w, "Configuration").getControl();
		Tree tree = all(ed, Tree.class).get(0);
		for (TreeItem item : tree.getItems()) {
			if (item.getText().equals(name)) {
				tree.setSelection(item);
				Event e = new Event();
				e.item = item;
				tree.notifyListeners(SWT.Selection, e);
				pump(50);
				return ed;
			}
		}
		throw new AssertionError("no page " + name);
	}

	/** Presses Apply (which must be enabled) and waits until the change is written; an error dialog fails the test. */
	static void apply(D3MEditor<?> ed) {
		assertTrue("Apply enabled", TestEnv.button(ed, "Apply").isEnabled());
		waitWithoutError("Apply changes", () -> TestEnv.press(TestEnv.button(ed, "Apply")), () -> !ed.hasChanges() && ed.isValid());
	}

	/** Does action and waits until done holds; a dialog titled errorTitle meanwhile is closed and fails the test. */
	static void waitWithoutError(String errorTitle, Runnable action, java.util.function.BooleanSupplier done) {
		org.eclipse.swt.widgets.Display d = TestEnv.display();
		String[] error = new String[1];
		boolean[] over = new boolean[1];
		d.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) {
					if (!over[0] && !s.isDisposed() && s.isVisible() && s.getText().startsWith(errorTitle)) {
						error[0] = dialogText(s);
						s.close();
					}
				}
				if (!over[0]) {
					d.timerExec(50, this);
				}
			}
		});
		try {
			action.run();
			waitFor(() -> error[0] != null || done.getAsBoolean(), 10000);
		} finally {
			over[0] = true;
		}
		if (error[0] != null) {
			throw new AssertionError(errorTitle + ": " + error[0]);
		}
		pump(50);
	}

	/** Does action, which must open a dialog titled title; closes it and gives its text. */
	static String expectDialog(String title, Runnable action) {
		String[] text = new String[1];
		try {
			waitWithoutError(title, action, () -> false);
		} catch (AssertionError e) {
			text[0] = e.getMessage();
		}
		assertTrue("no dialog " + title, text[0] != null && !text[0].equals("timed out waiting"));
		return text[0];
	}

	/** Sets the interval through its "Edit..." dialog (days, hours, minutes, seconds). */
	static void setInterval(IntervalTxt it, int seconds) {
		TestEnv.whenShellOpens("Edit ", s -> {
			int rest = seconds;
			for (Spinner sp : all(s, Spinner.class)) {
				Control[] k = sp.getParent().getChildren();
				String unit = ((Label) k[java.util.Arrays.asList(k).indexOf(sp) - 1]).getText();
				int size = unit.startsWith("Days") ? 86400 : unit.startsWith("Hours") ? 3600 : unit.startsWith("Minutes") ? 60 : 1;
				sp.setSelection(rest / size);
				rest %= size;
			}
			TestEnv.press(TestEnv.button(s, "OK"));
		});
		TestEnv.press(TestEnv.button(it, "Edit..."));
	}

	/** The entry as the server holds it, read over a fresh LDAP connection as its manager. */
	static Entry serverEntry(TestEnv.Server s, String dn) throws Exception {
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password)) {
			return c.getEntry(dn);
		}
	}

	static void modifyOnServer(TestEnv.Server s, String attr, String value) throws Exception {
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password)) {
			c.modify("cn=configuration", new com.unboundid.ldap.sdk.Modification(
					com.unboundid.ldap.sdk.ModificationType.REPLACE, attr, value));
		}
	}

	/** The texts of a dialog's labels, joined. */
	static String dialogText(Shell s) {
		StringBuilder b = new StringBuilder();
		for (Label l : all(s, Label.class)) {
			b.append(l.getText()).append('\n');
		}
		return b.toString();
	}

	static String statusLine(D3MAppWindow w) {
		Control[] k = w.shell.getChildren();
		return ((Label) k[k.length - 1]).getText();
	}

	/** The text field right after the label with this text. */
	static Text textAfter(org.eclipse.swt.widgets.Composite c, String label) {
		for (Label l : all(c, Label.class)) {
			if (label.equals(l.getText())) {
				Control[] k = l.getParent().getChildren();
				return (Text) k[java.util.Arrays.asList(k).indexOf(l) + 1];
			}
		}
		throw new AssertionError("no label " + label);
	}

	static String tableText(Control c) {
		StringBuilder b = new StringBuilder();
		for (Table t : all((org.eclipse.swt.widgets.Composite) c, Table.class)) {
			for (TableItem i : t.getItems()) {
				for (int col = 0; col < Math.max(1, t.getColumnCount()); col++) {
					b.append(i.getText(col)).append(' ');
				}
				b.append('\n');
			}
		}
		return b.toString();
	}

	// ---- J24

	@Test
	public void openAndRefreshServerWindow() throws Exception {
		inServerWindow(server, w -> {
			TabFolder folder = tab(w, "Configuration").getParent();
			String[] names = { "Configuration", "Shadow Agreements", "Databases", "Peer DSAs", "Logging" };
			assertEquals(names.length, folder.getItemCount());
			for (int i = 0; i < names.length; i++) {
				assertEquals(names[i], folder.getItem(i).getText());
			}
			// the server's own values: its address on the first page, its log streams on the Logging tab
			ConfigurationEditor config = (ConfigurationEditor) tab(w, "Configuration").getControl();
			assertTrue(tableText(config), tableText(config).contains("127.0.0.1 " + server.port));
			assertTrue(tableText(tab(w, "Logging").getControl()), tableText(tab(w, "Logging").getControl()).contains("events"));
			assertTrue(statusLine(w), statusLine(w).startsWith("Session is bound for \"cn=sw,o=test\". Last data refresh: "));

			// another session changes a value; Refresh shows it
			page(w, "Operation");
			try {
				assertEquals(serverEntry(server, "cn=configuration").getAttributeValue("adminSizeLimit"),
						textAfter(config, " Size limit:").getText());
				modifyOnServer(server, "adminSizeLimit", "4321");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			refresh(w);
			assertEquals("4321", textAfter(config, " Size limit:").getText());
			assertTrue(statusLine(w).startsWith("Session is bound for"));

			// a window opened for the context once its bind profile has gone is named by the DSA's DN
			DSAContext ctx = w.getDSAContext();
			ctx.closeWindow();
			BriritixBindProfiles.getBindProfileList().removeBindProfile(D3MUtil.getProfile(ctx.getDS().getDirectoryServerDN()));
			assertTrue(ctx.openWindow(w.getMultiApplication()).shell.getText().startsWith("cn=sw,o=test - "));
		});
	}

	@Test
	public void refreshAndTabChangeAreRefusedWhileEditing() throws Exception {
		inServerWindow(server, w -> {
			// every editor reports its state into the one edit flag: the delayed checks that opening the window set off run first
			pump(700);
			ConfigurationEditor config = page(w, "Operation");
			String onServer = textAfter(config, " Size limit:").getText();
			textAfter(config, " Size limit:").setText("77");
			assertTrue(config.hasChanges());
			assertTrue(w.getEditInProgress());
			assertFalse("Refresh is off during an edit", toolItem(w, "Refresh").getEnabled());
			assertFalse(toolItem(w, "Create").getEnabled());

			// a refresh asked for anyway is refused with the program's message, the edit kept
			String msg = expectDialog("Refresh directory server data", () -> w.selectFunction(D3MNonTaskUtil.D3MFunction.REFRESH));
			assertTrue(msg, msg.contains("an edit is in progress"));
			assertEquals("77", textAfter(config, " Size limit:").getText());

			// leaving the tab is refused too
			TabFolder folder = tab(w, "Configuration").getParent();
			String err = expectDialog("Error", () -> {
				folder.setSelection(1);
				Event e = new Event();
				e.item = folder.getItem(1);
				folder.notifyListeners(SWT.Selection, e);
			});
			assertTrue(err, err.contains("Please complete or cancel the operation first"));
			assertEquals(0, folder.getSelectionIndex());

			// Cancel ends the edit: Refresh is back and the server's value is shown
			TestEnv.press(TestEnv.button(config, "Cancel"));
			assertEquals(onServer, textAfter(config, " Size limit:").getText());
			assertFalse(w.getEditInProgress());
			assertTrue(toolItem(w, "Refresh").getEnabled());
		});
	}

	// ---- J25: the dump from this window's File menu is covered by ScanAndDumpTest

	// ---- J26

	@Test
	public void closeServerWindowAndOpenAgain() throws Exception {
		inServerWindow(server, w -> {
			BindProfile bp = D3MUtil.getProfile(w.getDSAContext().getDS().getDirectoryServerDN());
			fileMenuItem(w, "Close").notifyListeners(SWT.Selection, new Event());
			assertTrue(w.isDisposed());
			List<D3MAppWindow> open = D3MNonTaskUtil.getAllAppWindows();
			assertTrue(open.isEmpty());
			D3MAppWindow again = connect(bp);
			assertNotSame(w, again);
			assertFalse(again.isDisposed());
			assertTrue(statusLine(again).startsWith("Session is bound for"));
		});
	}
}
