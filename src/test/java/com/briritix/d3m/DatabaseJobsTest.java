package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.editors.D3MEditor;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.swt.widgets.ListBrowser;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

/**
 * The database jobs (J30, J48, J49) on a connected server window's Databases tab. Its static helpers (a console with
 * servers' profiles, a connected server window, widget lookup) serve PeerJobsTest and LoggingJobsTest too.
 */
public class DatabaseJobsTest {
	private static TestEnv.Server server;
	private static final String MAIN = "cn=main,cn=gdams,cn=configuration";

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestEnv.newServer("db").start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	// ---- shared helpers

	/** Runs the console with the servers' managed profiles, connects to the first as Connect does, hands its window to script. */
	static void inWindow(Consumer<D3MAppWindow> script, TestEnv.Server... servers) throws Exception {
		if (!BriritixBindProfiles.storeExists()) {
			BriritixBindProfiles.open(null);
		}
		TestEnv.whenShellOpens("No Managed", sh -> sh.close());
		List<BindProfile> bps = new ArrayList<BindProfile>();
		for (TestEnv.Server s : servers) {
			bps.add(s.profile());
		}
		// a dialog left open (such as an unexpected error) is closed after two minutes, so that the test fails, not hangs
		Runnable watchdog = () -> {
			for (org.eclipse.swt.widgets.Shell s : TestEnv.display().getShells()) {
				if (s.getParent() != null && !s.isDisposed() && !s.getText().endsWith("Console")) {
					System.err.println("closing a dialog left open: " + s.getText() + "\n" + labels(s));
					s.close();
				}
			}
		};
		TestEnv.display().timerExec(120000, watchdog);
		TestEnv.runConsole(main -> {
			try {
				for (BindProfile bp : bps) {
					BriritixBindProfiles.getBindProfileList().addProfile(bp);
				}
				main.redisplayBindProfiles();
				script.accept(connect(bps.get(0)));
			} catch (com.briritix.dsapi.DSAPIException e) {
				throw new AssertionError(e);
			} finally {
				DSAContextManager.removeAllContexts();
				for (BindProfile bp : bps) {
					BriritixBindProfiles.getBindProfileList().removeBindProfile(bp);
				}
				TestEnv.display().timerExec(-1, watchdog);
			}
		});
	}

	/** Connects as the Connect button does and waits for the server window. */
	static D3MAppWindow connect(BindProfile bp) {
		D3MNonTaskUtil.manageDSA(bp, null);
		D3MAppWindow[] w = new D3MAppWindow[1];
		TestEnv.waitUntil(() -> {
			for (D3MAppWindow x : D3MNonTaskUtil.getAllAppWindows()) {
				if (!x.isDisposed() && bp.getKnownDsaDN().equals(x.getDSAContext().getDS().getDirectoryServerDN())) {
					w[0] = x;
				}
			}
			return w[0] != null;
		}, 15000);
		TestEnv.pump(50);
		return w[0];
	}

	static LDAPConnection ldap(TestEnv.Server s) throws Exception {
		return new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password);
	}

	/** The entry as the server holds it, read over a fresh connection; null when there is none. */
	static Entry entry(TestEnv.Server s, String dn) {
		try (LDAPConnection c = ldap(s)) {
			return c.getEntry(dn);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void ldif(TestEnv.Server s, String... lines) {
		try (LDAPConnection c = ldap(s)) {
			c.add(lines);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Makes the tab current as a click on it does, and returns its editor. */
	static D3MEditor<?> tab(D3MAppWindow w, String name) {
		for (Control c : w.shell.getChildren()) {
			if (c instanceof TabFolder) {
				TabFolder f = (TabFolder) c;
				for (TabItem i : f.getItems()) {
					if (i.getText().equals(name)) {
						select(f, i);
						return (D3MEditor<?>) i.getControl();
					}
				}
			}
		}
		throw new AssertionError("no tab " + name);
	}

	static void select(TabFolder f, TabItem i) {
		f.setSelection(i);
		Event e = new Event();
		e.item = i;
		f.notifyListeners(SWT.Selection, e);
		TestEnv.pump(50);
	}

	static TabItem tabItem(Composite c, String name) {
		for (TabFolder f : all(c, TabFolder.class)) {
			for (TabItem i : f.getItems()) {
				if (i.getText().equals(name)) {
					return i;
				}
			}
		}
		throw new AssertionError("no tab " + name);
	}

	static ToolItem tool(D3MAppWindow w, String text) {
		for (ToolItem i : w.toolbar.getItems()) {
			if (i.getText().trim().equals(text)) {
				return i;
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	/** Chooses the item of the Create drop-down, after the menu was shown (which sets its enablement). */
	static void create(D3MAppWindow w, String text) {
		Menu[] menus;
		try {
			Field f = org.eclipse.swt.widgets.Decorations.class.getDeclaredField("menus");
			f.setAccessible(true);
			menus = (Menu[]) f.get(w.shell);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		for (Menu m : menus) {
			for (MenuItem i : m == null || m.isDisposed() ? new MenuItem[0] : m.getItems()) {
				if (i.getText().equals(text)) {
					m.notifyListeners(SWT.Show, new Event());
					assertTrue(text + " enabled", i.isEnabled());
					i.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Presses Remove and confirms the deletion; returns the confirmation's text. */
	static String remove(D3MAppWindow w) {
		String[] msg = new String[1];
		TestEnv.whenShellOpens("Confirm Delete", s -> {
			msg[0] = labels(s);
			TestEnv.press(TestEnv.button(s, "Delete"));
		});
		assertTrue("Remove enabled", tool(w, "Remove").getEnabled());
		tool(w, "Remove").notifyListeners(SWT.Selection, new Event());
		TestEnv.waitUntil(() -> msg[0] != null, 5000);
		return msg[0];
	}

	/** Presses the editor's Apply (which must be enabled) and waits until the change is written. */
	static void apply(D3MEditor<?> ed) {
		assertTrue("Apply enabled", TestEnv.button(ed, "Apply").isEnabled());
		TestEnv.press(TestEnv.button(ed, "Apply"));
		TestEnv.waitUntil(() -> !ed.hasChanges() && ed.isValid(), 10000);
		TestEnv.pump(100);
	}

	/** Runs action and returns the text of the error dialog it raises (closed here). */
	static String error(String title, Runnable action) {
		String[] msg = new String[1];
		TestEnv.whenShellOpens(title, s -> {
			msg[0] = labels(s);
			s.close();
		});
		action.run();
		TestEnv.waitUntil(() -> msg[0] != null, 10000);
		return msg[0];
	}

	@SuppressWarnings("unchecked")
	static ListBrowser<Object> list(D3MEditor<?> ed) {
		try {
			Field f = D3MEditor.class.getDeclaredField("listBrowser");
			f.setAccessible(true);
			return (ListBrowser<Object>) f.get(ed);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The rows of the editor's list, as shown. */
	static List<String> rows(D3MEditor<?> ed) {
		List<String> out = new ArrayList<String>();
		for (Object o : list(ed)) {
			out.add(o.toString());
		}
		return out;
	}

	/** Selects the row shown as text, as a click does. */
	static void selectRow(D3MEditor<?> ed, String text) {
		for (Object o : list(ed)) {
			if (o.toString().equals(text)) {
				list(ed).setSelected(o);
				TestEnv.pump(50);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(ed));
	}

	/** The control right after the label with this text. */
	static Control after(Composite c, String label) {
		for (Label l : all(c, Label.class)) {
			if (label.equals(l.getText())) {
				List<Control> k = Arrays.asList(l.getParent().getChildren());
				return k.get(k.indexOf(l) + 1);
			}
		}
		throw new AssertionError("no label " + label);
	}

	static String labels(Composite c) {
		StringBuilder b = new StringBuilder();
		for (Label l : all(c, Label.class)) {
			b.append(l.getText()).append('\n');
		}
		return b.toString();
	}

	static void choose(Combo c, String item) {
		int i = Arrays.asList(c.getItems()).indexOf(item);
		assertTrue("no item " + item + " in " + Arrays.asList(c.getItems()), i >= 0);
		c.select(i);
		c.notifyListeners(SWT.Selection, new Event());
	}

	// ---- J30

	@Test
	public void createDatabase() throws Exception {
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Databases");
			assertEquals(Arrays.asList("main (IMGDAM)"), rows(ed));
			String[] empty = new String[1];
			TestEnv.whenShellOpens("New Database", s -> {
				Button ok = TestEnv.button(s, "OK");
				empty[0] = ok.isEnabled() + " " + labels(s);
				all(s, Text.class).get(0).setText("people");
				TestEnv.press(ok);
			});
			create(w, "Database");
			TestEnv.waitUntil(() -> rows(ed).contains("people (IMGDAM)"), 10000);
			assertTrue("an empty name is refused: " + empty[0], empty[0].startsWith("false ") && empty[0].contains("Enter a name for the database"));
			assertEquals("IMGDAM", entry(server, "cn=people,cn=gdams,cn=configuration").getAttributeValue("gdamType"));
			// the new database shows its settings
			selectRow(ed, "people (IMGDAM)");
			assertTrue(after(ed, " Threads").isVisible());
			// a click on the list with nothing edited asks for no cancel
			ServerWindowJobsTest.waitWithoutError("Error", () -> list(ed).notifyListeners(SWT.MouseDown, new Event()), () -> true);
		}, server);
	}

	// ---- J48

	@Test
	public void editDatabaseSettings() throws Exception {
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Databases");
			selectRow(ed, "main (IMGDAM)");
			Text threads = (Text) after(ed, " Threads");
			assertEquals("4", threads.getText());
			threads.setText("8");
			((Text) after(ed, " Entries")).setText("500");
			IntervalTxt interval = (IntervalTxt) after(ed, " Interval");
			TestEnv.whenShellOpens("Edit Interval", s -> {
				List<Spinner> sp = all(s, Spinner.class);
				sp.forEach(x -> x.setSelection(0));
				sp.get(sp.size() - 2).setSelection(1);
				sp.get(sp.size() - 1).setSelection(30);
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			TestEnv.press(TestEnv.button(interval, "Edit..."));
			// a malformed time is shown as an error and is not kept; the valid ones are
			Text schedule = (Text) after(ed, " Schedule");
			schedule.setText("23:15:30, 25:00 07:30");
			schedule.notifyListeners(SWT.FocusOut, new Event());
			assertEquals("Invalid HH:MM or HH:MM:SS time: 25:00", schedule.getToolTipText());
			assertTrue(ed.hasChanges());
			apply(ed);
			Entry e = entry(server, MAIN);
			assertEquals("8", e.getAttributeValue("maxLoadThreads"));
			assertEquals("500", e.getAttributeValue("maxEntriesPerFile"));
			assertEquals("90", e.getAttributeValue("checkpointInterval"));
			String[] times = e.getAttributeValues("checkpointSchedule");
			Arrays.sort(times);
			assertArrayEquals(new String[] { "27000", "83730" }, times);
			assertEquals("07:30, 23:15:30", schedule.getText());
			TestEnv.waitUntil(() -> "".equals(schedule.getToolTipText()), 3000);
			assertFalse(ed.hasChanges());
			// File > Close while the schedule has focus: its check, forced on focus-out, finds the window going
			TabItem housekeeping = tabItem(ed, "Housekeeping");
			select(housekeeping.getParent(), housekeeping);
			assertTrue(schedule.forceFocus());
			assertTrue(w.close(false));
		}, server);
	}

	// ---- J49

	@Test
	public void manageIndexes() throws Exception {
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Databases");
			selectRow(ed, "main (IMGDAM)");
			TabItem indexes = tabItem(ed, "Indexes");
			TabFolder folder = indexes.getParent();
			// refused while the settings have unapplied changes
			((Text) after(ed, " Threads")).setText("7");
			String msg = error("Error", () -> select(folder, indexes));
			assertTrue(msg, msg.contains("Please complete or cancel the operation first"));
			assertEquals(0, folder.getSelectionIndex());
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			assertFalse(ed.hasChanges());
			select(folder, indexes);
			assertEquals(2, folder.getSelectionIndex());
			Composite tab = (Composite) indexes.getControl();
			Table table = all(tab, Table.class).get(0);

			// Add: the attribute type is completed from a prefix; the match type is chosen
			String[] seen = new String[2];
			TestEnv.whenShellOpens("New index", s -> {
				CCombo at = all(s, CCombo.class).get(0);
				at.setText("zz");
				seen[0] = TestEnv.button(s, "OK").isEnabled() + " " + at.getToolTipText();
				at.setText("surn");
				seen[1] = at.getText();
				choose(all(s, Combo.class).get(0), "substrings");
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			TestEnv.press(TestEnv.button(tab, "Add"));
			TestEnv.waitUntil(() -> table.getItemCount() == 1, 10000);
			assertEquals("false Invalid attribute type", seen[0]);
			assertEquals("surname", seen[1]);
			assertEquals("sn substrings not built", table.getItem(0).getText(0) + " " + table.getItem(0).getText(1) + " " + table.getItem(0).getText(2));
			String dn = "cn=sn-substrings_match," + MAIN;
			assertEquals("not built", entry(server, dn).getAttributeValue("indexState"));

			// Build indexes
			TestEnv.press(TestEnv.button(tab, "Build indexes"));
			TestEnv.waitUntil(() -> table.getItemCount() == 1 && "built".equals(table.getItem(0).getText(2)), 10000);
			assertEquals("built", entry(server, dn).getAttributeValue("indexState"));

			// Refresh shows an index another session added
			ldif(server, "dn: cn=mail-equality_match," + MAIN, "objectClass: briritixIndex", "cn: mail-equality_match",
					"indexAttribute: mail", "indexMatch: EQUALITY_MATCH", "indexState: not built");
			TestEnv.press(TestEnv.button(tab, "Refresh"));
			TestEnv.waitUntil(() -> table.getItemCount() == 2, 10000);

			// Remove the selected index
			int row = table.getItem(0).getText(0).equals("sn") ? 0 : 1;
			table.setSelection(row);
			TestEnv.press(TestEnv.button(tab, "Remove"));
			TestEnv.waitUntil(() -> table.getItemCount() == 1, 10000);
			assertEquals("mail", table.getItem(0).getText(0));
			assertNull(entry(server, dn));
			assertNotNull(entry(server, "cn=mail-equality_match," + MAIN));

			// the window's reload shows the index at once
			ServerWindowJobsTest.refresh(w);
			selectRow(ed, "main (IMGDAM)");
			Table reloaded = all((Composite) tabItem(ed, "Indexes").getControl(), Table.class).get(0);
			assertEquals(1, reloaded.getItemCount());
			assertEquals("mail", reloaded.getItem(0).getText(0));
		}, server);
	}
}
