package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.briritix.d3m.editors.ConfigurationEditor;
import com.briritix.d3m.shadowing.AccumulatedShadowInfo;
import com.briritix.d3m.widgets.FailoverListComposite;
import com.briritix.d3m.widgets.FailoverListComposite.FailoverItem;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.AgreementTuple;
import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.wizard.DSASetupWizard;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.Briritix;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

/** The failover jobs (J17-J21, J28, J29, J41) in the running console, against stand-in servers. */
public class FailoverJobsTest {
	private static final String PASSPHRASE = "fo-passphrase";
	private static final String CONFIG = "cn=configuration", FAILOVER = "cn=failover,cn=configuration";
	static {
		// The console keeps failover groups in the user preferences, which every JVM of the user shares: when no
		// Preferences were used yet in this JVM, they are kept under the test's per-user folder instead.
		System.setProperty("java.util.prefs.userRoot", new File(TestEnv.HOME, "prefs").getAbsolutePath());
	}
	private static final Preferences PREFS = Preferences.userNodeForPackage(FailoverListComposite.class);

	private final List<TestEnv.Server> servers = new ArrayList<TestEnv.Server>();
	private final List<String> profiles = new ArrayList<String>();
	private final List<File> extraDirs = new ArrayList<File>();
	private final Map<String, String> savedPrefs = new HashMap<String, String>();
	private boolean setPassphrase;
	/** Titles and texts of the dialogs answered, in order. */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		drain();
		for (String k : PREFS.keys()) {
			savedPrefs.put(k, PREFS.get(k, null));
		}
		forgetAllGroups();
		if (BriritixBindProfiles.getBindProfileList() == null) {
			BriritixBindProfiles.open(null);
		}
		if (!BriritixBindProfiles.hasPassphrase()) {
			BriritixBindProfiles.changePassphrase(PASSPHRASE);
			setPassphrase = true;
		}
	}

	@After
	public void tearDown() throws Exception {
		for (TestEnv.Server s : servers) {
			s.stop();
		}
		for (File d : extraDirs) {
			Briritix.stopServer(new File(d, "dsa.pid").getAbsolutePath());
		}
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		for (BindProfile bp : new ArrayList<BindProfile>(bpl.getProfiles())) {
			if (profiles.contains(bp.getDisplayName())) {
				bpl.removeBindProfile(bp);
			}
		}
		if (setPassphrase) {
			BriritixBindProfiles.changePassphrase(null);
		} else {
			bpl.saveConfiguration();
		}
		forgetAllGroups();
		PREFS.clear();
		for (Map.Entry<String, String> e : savedPrefs.entrySet()) {
			PREFS.put(e.getKey(), e.getValue());
		}
		PREFS.flush();
	}

	/** FailoverGroups is one picture for the whole JVM: start each test from an empty one. */
	private static void forgetAllGroups() {
		for (DN g : FailoverGroups.getFailoverGroups()) {
			for (DN m : FailoverGroups.getAllMembers(g)) {
				FailoverGroups.addInfo(m, null, null, null);
			}
		}
	}

	// ---- set-up: servers, profiles, groups ------------------------------------------------------

	private TestEnv.Server server(String name) throws Exception {
		TestEnv.Server s = TestEnv.newServer(name).start();
		servers.add(s);
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		bpl.addProfile(s.profile());
		bpl.saveConfiguration();
		profiles.add(name);
		return s;
	}

	/** A group as Create > Failover Configuration and the mirror path make it: master first, then members added on it. */
	private static void group(String group, TestEnv.Server master, TestEnv.Server... members) throws Exception {
		BriritixDirectorySession ds = D3MNonTaskUtil.connectDSA(master.profile(), false);
		try {
			ConfigUtil.createFailoverConfig(ds, new DN(group));
			for (TestEnv.Server m : members) {
				ConfigUtil.addMirror(ds, new DN(m.dsaDn), new PresentationAddress(m.address()));
			}
		} finally {
			ds.unbind();
		}
		forgetAllGroups(); // the console learns of the group itself, as after a fresh start
	}

	/** An entry read back from the server over a fresh LDAP connection. */
	private static Entry read(TestEnv.Server s, String dn) throws Exception {
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password)) {
			return c.getEntry(dn);
		}
	}

	// ---- the console and its widgets ------------------------------------------------------------

	interface Script {
		void run(DSAWindow w) throws Exception;
	}

	/** Runs the console (answering its passphrase question) and the script in its event loop. */
	private void console(Script script) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		TestEnv.display().timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : TestEnv.display().getShells()) {
					if (s.isVisible() && s.getData() != null && s.getData().getClass().getSimpleName().equals("PassphraseDialog")) {
						find(s, Text.class).setText(PASSPHRASE);
						TestEnv.press(TestEnv.button(s, "OK"));
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					TestEnv.display().timerExec(50, this);
				}
			}
		});
		final boolean[] ended = new boolean[1];
		try {
			TestEnv.runConsole(w -> {
				try {
					script.run(w);
				} catch (RuntimeException | Error e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					// A task that finishes after the windows closed may still open a dialog: close it, so main returns.
					TestEnv.display().timerExec(100, new Runnable() {
						public void run() {
							for (Shell s : TestEnv.display().getShells()) {
								if (!s.isDisposed() && s.getParent() != null) {
									s.dispose();
								}
							}
							if (!ended[0]) {
								TestEnv.display().timerExec(100, this);
							}
						}
					});
				}
			});
		} finally {
			ended[0] = true;
		}
		drain();
	}

	/**
	 * TestEnv.waitUntil, except that a runnable left by an earlier, closed console that touches its
	 * disposed widgets (see drain) does not end the wait.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				if (!TestEnv.display().readAndDispatch()) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (org.eclipse.swt.SWTException e) {
				if (!String.valueOf(e.getMessage()).contains("Widget is disposed")) {
					throw e;
				}
			}
		}
	}

	static void pumpFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end, millis + 1000);
	}

	/**
	 * Runs what is left in the event queue. Polls started by a closed console still report, and the main
	 * window's status callback (DSAWindow.statusChanged) then sets the image of its disposed tab.
	 */
	private static void drain() {
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			try {
				if (!TestEnv.display().readAndDispatch()) {
					Thread.sleep(10);
				}
			} catch (org.eclipse.swt.SWTException | InterruptedException e) {
				// a runnable of the closed console
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new IllegalArgumentException(name);
	}


	static <T extends Control> T find(Composite c, Class<T> type) {
		List<T> l = all(c, type);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The text field placed right after the label with this text. */
	static Text textAfter(Composite c, String label) {
		for (Label l : all(c, Label.class)) {
			if (label.equals(l.getText())) {
				Control[] sib = l.getParent().getChildren();
				return (Text) sib[Arrays.asList(sib).indexOf(l) + 1];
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

	/** The item of a pop-up menu of shell whose text starts with prefix, after the menu was shown. */
	static MenuItem popupItem(Shell shell, String prefix) throws Exception {
		Menu[] menus = field(shell, "menus");
		for (Menu m : menus) {
			if (m != null && !m.isDisposed()) {
				MenuItem i = item(m, prefix);
				if (i != null) {
					m.notifyListeners(SWT.Show, new Event());
					return item(m, prefix);
				}
			}
		}
		throw new AssertionError("no menu item " + prefix);
	}

	static MenuItem item(Menu m, String prefix) {
		for (MenuItem i : m.getItems()) {
			if (i.getText().replace("&", "").startsWith(prefix)) {
				return i;
			}
		}
		return null;
	}

	/** Chooses an enabled menu or tool item as a user does. */
	static void choose(Widget w) {
		assertTrue(w + " is enabled", w instanceof MenuItem ? ((MenuItem) w).isEnabled() : true);
		w.notifyListeners(SWT.Selection, new Event());
	}

	/** When a dialog with this title opens, records its title and labels, lets act fill it, then presses button. */
	private void answer(String title, Consumer<Shell> act, String button) {
		TestEnv.whenShellOpens(title, s -> {
			seen.add(s.getText() + ": " + labels(s));
			if (act != null) {
				act.accept(s);
			}
			TestEnv.press(TestEnv.button(s, button));
		});
	}

	private String seenWith(String title) {
		for (String s : seen) {
			if (s.startsWith(title)) {
				return s;
			}
		}
		return null;
	}

	private void waitSeen(String title) {
		try {
			waitFor(() -> seenWith(title) != null, 20000);
		} catch (AssertionError e) {
			StringBuilder b = new StringBuilder("no dialog " + title + "; seen " + seen + "; open:");
			for (Shell s : TestEnv.display().getShells()) {
				b.append(" [").append(s.getText()).append(": ").append(labels(s)).append(']');
			}
			throw new AssertionError(b.toString());
		}
	}

	static void selectTab(TabFolder folder, String text) {
		for (TabItem t : folder.getItems()) {
			if (t.getText().equals(text)) {
				folder.setSelection(t);
				Event e = new Event();
				e.item = t;
				folder.notifyListeners(SWT.Selection, e);
				return;
			}
		}
		throw new AssertionError("no tab " + text);
	}

	/** Presses Scan > Scan now in the main window. */
	static void scanNow(DSAWindow w) throws Exception {
		choose(popupItem(w.shell, "Scan now"));
	}

	/** The rows of the main window's Failover tab, after selecting it. */
	static ListBrowser<FailoverItem> failoverList(DSAWindow w) throws Exception {
		selectTab(field(w, "folder"), "Failover");
		return field((Object) field(w, "failoverListComposite"), "listBrowser");
	}

	static FailoverItem row(ListBrowser<FailoverItem> lb, String label) {
		for (FailoverItem i : lb) {
			if (i.getLabel().equals(label)) {
				return i;
			}
		}
		return null;
	}

	static String tip(ListBrowser<FailoverItem> lb, String label) {
		FailoverItem i = row(lb, label);
		return i == null ? null : i.getToolTip();
	}

	static String server(TestEnv.Server s) {
		return "Server \"" + s.dsaDn + "\"";
	}

	/** Waits until the row of s has a tooltip containing text. */
	static void waitTip(ListBrowser<FailoverItem> lb, TestEnv.Server s, String text) {
		waitFor(() -> {
			String t = tip(lb, server(s));
			return t != null && t.contains(text);
		}, 20000);
	}

	/** Waits until the row of s has a tooltip containing text and the server's own configuration was read. */
	static void waitRead(ListBrowser<FailoverItem> lb, TestEnv.Server s, String text) throws Exception {
		DN dn = new DN(s.dsaDn);
		waitFor(() -> FailoverGroups.getGroupOfDSA(dn) != null, 20000);
		waitTip(lb, s, text);
	}

	/** Waits until the row of s has this status (a master's tooltip does not tell it is offline). */
	static void waitStatus(ListBrowser<FailoverItem> lb, TestEnv.Server s, String status) {
		waitFor(() -> row(lb, server(s)) != null && status.equals(String.valueOf(row(lb, server(s)).getStatus())), 20000);
	}

	/** Right-clicks the row: selects it and opens the list's context menu; gives the item starting with prefix. */
	static MenuItem contextItem(ListBrowser<FailoverItem> lb, String label, String prefix) {
		lb.setSelected(row(lb, label));
		Menu m = find(lb, Table.class).getMenu();
		m.notifyListeners(SWT.Show, new Event());
		return item(m, prefix);
	}

	/** Connects to the server as a user does: selects its row on the Directory Servers tab and presses Connect. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static D3MAppWindow connect(DSAWindow w, TestEnv.Server s) throws Exception {
		ListBrowser lb = field(w, "managedListBrowser");
		for (Object item : lb) {
			BindProfile bp = field(item, "profile");
			if (bp != null && s.name.equals(bp.getDisplayName())) {
				lb.setSelected(item);
			}
		}
		choose(toolItem(w, "Connect"));
		waitFor(() -> appWindow(s) != null, 20000);
		pumpFor(200);
		return appWindow(s);
	}

	static Widget toolItem(D3MWindow w, String text) {
		for (org.eclipse.swt.widgets.ToolItem t : w.toolbar.getItems()) {
			if (t.getText().trim().equals(text)) {
				return t;
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	static D3MAppWindow appWindow(TestEnv.Server s) {
		for (D3MAppWindow a : D3MNonTaskUtil.getAllAppWindows()) {
			if (!a.isDisposed() && a.getDSAContext().getDS().getDirectoryServerDN().toString().equals(s.dsaDn)) {
				return a;
			}
		}
		return null;
	}

	/** The server window's Configuration tab showing the Failover page; gives the page's visible texts. */
	static String failoverPage(D3MAppWindow aw) throws Exception {
		ConfigurationEditor editor = field(aw, "configurationEditor");
		Tree tree = find(editor, Tree.class);
		for (TreeItem item : tree.getItems()) {
			if (item.getText().equals("Failover")) {
				tree.setSelection(item);
				Event e = new Event();
				e.item = item;
				tree.notifyListeners(SWT.Selection, e);
			}
		}
		pumpFor(100);
		StringBuilder b = new StringBuilder();
		for (Control c : all(editor, Control.class)) {
			if (c.isVisible()) {
				Method m = null;
				try {
					m = c.getClass().getMethod("getText");
				} catch (NoSuchMethodException e) {
					continue;
				}
				b.append(m.invoke(c)).append('\n');
			}
		}
		return b.toString();
	}

	// ---- the jobs -------------------------------------------------------------------------------

	/** J28: Create > Failover Configuration refuses an empty group DN, then makes the server master of the group. */
	@Test
	public void createFailoverConfiguration() throws Exception {
		TestEnv.Server m = server("j28m");
		String group = "cn=group28,o=test";
		console(w -> {
			D3MAppWindow aw = connect(w, m);
			assertTrue(failoverPage(aw).contains("No Failover Configuration"));
			MenuItem mirror = popupItem(aw.shell, "Failover Mirror");
			assertFalse("no mirror before a group exists", mirror.isEnabled());
			answer("Create Failover Group", s -> {
				Text dn = textAfter(s, "Failover group DN:");
				dn.setText("  ");
				assertFalse(TestEnv.button(s, "OK").isEnabled());
				assertTrue(labels(s).contains("Enter the DN of the failover group"));
				dn.setText(group);
				assertTrue(TestEnv.button(s, "OK").isEnabled());
			}, "OK");
			answer("Failover Configuration Created", null, "OK");
			choose(popupItem(aw.shell, "Failover Configuration"));
			waitSeen("Failover Configuration Created");
			assertTrue(seenWith("Failover Configuration Created").contains("master=\"" + m.dsaDn + "\""));

			Entry config = read(m, CONFIG);
			assertEquals(group, config.getAttributeValue("failoverGroup"));
			assertEquals(m.dsaDn, config.getAttributeValue("failoverMaster"));
			assertEquals(group, read(m, FAILOVER).getAttributeValue("failoverIdentity"));

			String page = failoverPage(aw);
			assertTrue(page, page.contains(group) && page.contains(m.dsaDn));
			assertFalse(popupItem(aw.shell, "Failover Configuration").isEnabled());
			assertTrue(popupItem(aw.shell, "Failover Mirror").isEnabled());

			ListBrowser<FailoverItem> lb = failoverList(w);
			waitFor(() -> row(lb, "Group \"" + group + "\"") != null, 20000);
			waitTip(lb, m, "is the group master");
			pumpFor(600);
		});
	}

	/** J29: Create > Failover Mirror is refused by the licence check; behind it the mirror is made, started and added. */
	@Test
	public void createFailoverMirror() throws Exception {
		TestEnv.Server m = server("j29m");
		String group = "cn=group29,o=test";
		group(group, m);
		File dir = new File(Files.createTempDirectory("dsa-j29").toFile(), "mirror");
		extraDirs.add(dir);
		profiles.add("j29mirror");
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		final int mirrorPort = port;
		console(w -> {
			D3MAppWindow aw = connect(w, m);
			answer("Not Licensed", null, "OK");
			choose(popupItem(aw.shell, "Failover Mirror"));
			waitSeen("Not Licensed");
			pumpFor(300);
			assertNull("no wizard is opened", shellTitled("New Failover Mirror Directory Server"));

			// Behind the check: runNewDSAWizard's wizard, then createMirrorServer's addMirrorServer.
			DSASetupWizard wizard = new DSASetupWizard(new DN(m.dsaDn), null,
					Arrays.asList("dsa-setup", "mhs-dsa-setup", "mlink-dsa-setup", "sls-dsa-setup"));
			answer("New Failover Mirror Directory Server", s -> {
				textAfter(s, "Display name:").setText("j29mirror");
				textAfter(s, "Directory server DN:").setText("cn=j29mirror,o=test");
				textAfter(s, "Naming context:").setText("o=j29mirror");
				textAfter(s, "Host name:").setText("127.0.0.1");
				textAfter(s, "Port:").setText(Integer.toString(mirrorPort));
				textAfter(s, "Server folder:").setText(dir.getAbsolutePath());
				textAfter(s, "Manager password:").setText("mirror-secret");
				textAfter(s, "Confirm password:").setText("mirror-secret");
			}, "Finish");
			assertEquals(0, new BriritixWizardDialog(aw.shell, wizard).open());
			BindProfile bp = wizard.getNewBindProfile();
			assertEquals("cn=j29mirror,o=test", bp.getKnownDsaDN().toString());
			Method add = D3MAppWindow.class.getDeclaredMethod("addMirrorServer", BriritixDirectorySession.class, DN.class,
					PresentationAddress.class);
			add.setAccessible(true);
			add.invoke(aw, aw.getDSAContext().getDS(), bp.getKnownDsaDN(), bp.getKnownDsaPA());

			assertTrue(read(m, FAILOVER).hasAttributeValue("failoverMember", "cn=j29mirror,o=test"));
			try (LDAPConnection c = new LDAPConnection("127.0.0.1", mirrorPort, "cn=Manager,o=j29mirror", "mirror-secret")) {
				assertEquals("the mirror is told its group", group, c.getEntry(CONFIG).getAttributeValue("failoverGroup"));
				assertEquals(m.dsaDn, c.getEntry(CONFIG).getAttributeValue("failoverMaster"));
			}
			ListBrowser<FailoverItem> lb = failoverList(w);
			waitFor(() -> {
				String t = tip(lb, "Server \"cn=j29mirror,o=test\"");
				return t != null && t.contains("is a member and appears to be online");
			}, 20000);
			pumpFor(600);
		});
	}

	static Shell shellTitled(String title) {
		for (Shell s : TestEnv.display().getShells()) {
			if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
				return s;
			}
		}
		return null;
	}

	/** J17: the Failover tab lists the group with its master and members; a stopped member shows offline; seen groups stay in the preferences. */
	@Test
	public void viewFailoverGroups() throws Exception {
		TestEnv.Server a = server("j17a"), b = server("j17b"), c = server("j17c");
		String group = "cn=group17,o=test";
		group(group, a, b, c);
		console(w -> {
			ListBrowser<FailoverItem> lb = failoverList(w);
			toolItem(w, "Failover...");
			waitTip(lb, a, "is the group master");
			waitRead(lb, b, "is a member and appears to be online");
			waitRead(lb, c, "is a member and appears to be online");
			assertEquals("Failover group \"" + group + "\" appears to have an active, online master",
					tip(lb, "Group \"" + group + "\""));
			List<String> order = new ArrayList<String>();
			for (FailoverItem i : lb) {
				order.add(i.getLabel());
			}
			assertEquals(Arrays.asList("Group \"" + group + "\"", server(a), server(b), server(c)), order);
			assertEquals("    j17b", row(lb, server(b)).getLeadColumn());
			assertEquals("127.0.0.1", row(lb, server(b)).getHostname());
			assertEquals(group, PREFS.get("group0", null));
			assertEquals(c.dsaDn, PREFS.get("group0dsa2", null));

			// A member whose configuration cannot be read: its status is unknown and the tooltip says why.
			BriritixBindProfiles.getBindProfileList().getProfile(new DN(b.dsaDn)).setPassword(null);
			scanNow(w);
			waitTip(lb, b, "Unable to read information for " + b.dsaDn + " (Password required");
			assertEquals("UNKNOWN", String.valueOf(row(lb, server(b)).getStatus()));

			c.stop();
			scanNow(w);
			waitTip(lb, c, "is a member but appears to be offline");
			assertFalse("an offline member cannot be made master", contextItem(lb, server(c), "Make").isEnabled());

			// With none of its servers readable, the group is shown from the preferences.
			a.stop();
			b.stop();
			scanNow(w);
			waitStatus(lb, a, "OFFLINE");
			waitTip(lb, b, "appears to be offline");
			scanNow(w);
			waitFor(() -> ("Failover group \"" + group + "\" has errors").equals(tip(lb, "Group \"" + group + "\"")), 20000);
			assertTrue(row(lb, "Group \"" + group + "\"").errorText.contains("reports itself as the master"));
			waitTip(lb, c, "appears to be offline");
			assertNotNull(row(lb, server(a)));
		});
	}

	/** J18: Make <member> the master: Normal writes the target on the master; Forced writes the master on every reachable member. */
	@Test
	public void changeFailoverMaster() throws Exception {
		TestEnv.Server a = server("j18a"), b = server("j18b"), c = server("j18c");
		group("cn=group18,o=test", a, b, c);
		console(w -> {
			ListBrowser<FailoverItem> lb = failoverList(w);
			waitRead(lb, b, "is a member and appears to be online");
			waitRead(lb, c, "is a member and appears to be online");
			assertTrue(contextItem(lb, server(a), "Reset").getText().equals("Reset " + a.dsaDn + " as the master"));

			MenuItem make = contextItem(lb, server(b), "Make");
			assertEquals("Make " + b.dsaDn + " the master...", make.getText());
			answer("Change Failover Master", s -> assertTrue(TestEnv.button(s, "Normal").getSelection()), "OK");
			answer("Master information updated", null, "OK");
			choose(make);
			waitSeen("Master information updated");
			assertTrue(seenWith("Master information updated").contains("has started initiating failover to \"" + b.dsaDn));
			assertEquals(b.dsaDn, read(a, CONFIG).getAttributeValue("failoverTarget"));

			seen.clear();
			c.stop();
			answer("Change Failover Master", s -> {
				TestEnv.press(TestEnv.button(s, "Normal"));
				TestEnv.press(TestEnv.button(s, "Forced"));
			}, "OK");
			answer("Some of the DSAs could not be contacted", null, "OK");
			choose(contextItem(lb, server(b), "Make"));
			waitSeen("Some of the DSAs could not be contacted");
			String msg = seenWith("Some of the DSAs could not be contacted");
			assertTrue(msg, msg.contains("not updated:\n\t\"" + c.dsaDn) && msg.contains("were updated:"));
			assertEquals(b.dsaDn, read(a, CONFIG).getAttributeValue("failoverMaster"));
			assertEquals(b.dsaDn, read(b, CONFIG).getAttributeValue("failoverMaster"));

			scanNow(w);
			waitTip(lb, b, "is the group master");
			waitTip(lb, c, "appears to be offline");
			waitTip(lb, a, "is a member and appears to be online");
		});
	}

	/** J18's branches: Reset on the master tells every member; with no profile for the master only a forced change is offered. */
	@Test
	public void masterChangeBranches() throws Exception {
		TestEnv.Server a = server("j18ra"), b = server("j18rb");
		String group = "cn=group18r,o=test";
		group(group, a, b);
		console(w -> {
			ListBrowser<FailoverItem> lb = failoverList(w);
			waitRead(lb, b, "is a member and appears to be online");
			answer("Reset Failover Master", null, "Yes");
			answer("Master information updated", null, "OK");
			choose(contextItem(lb, server(a), "Reset"));
			waitSeen("Master information updated");
			assertTrue(seenWith("Master information updated").contains("All DSAs in the group \"" + group
					+ "\" have been told that the master of the group is now \"" + a.dsaDn + "\""));
			assertEquals(a.dsaDn, read(b, CONFIG).getAttributeValue("failoverMaster"));

			BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
			bpl.removeBindProfile(bpl.getProfile(new DN(a.dsaDn)));
			seen.clear();
			answer("Change Failover Master", s -> assertTrue(labels(s).contains("perform a forced failover")), "Yes");
			answer("Some of the DSAs could not be contacted", null, "OK");
			choose(contextItem(lb, server(b), "Make"));
			waitSeen("Some of the DSAs could not be contacted");
			String msg = seenWith("Some of the DSAs could not be contacted");
			assertTrue(msg, msg.contains("\"" + a.dsaDn + "\" (") && msg.contains("Bind profile not found"));
			assertEquals(b.dsaDn, read(b, CONFIG).getAttributeValue("failoverMaster"));
			assertEquals(a.dsaDn, read(a, CONFIG).getAttributeValue("failoverMaster"));
		});
	}

	/** J19: Remove <member> from the group: the master no longer lists it. */
	@Test
	public void removeFailoverMember() throws Exception {
		TestEnv.Server a = server("j19a"), b = server("j19b"), c = server("j19c");
		group("cn=group19,o=test", a, b, c);
		console(w -> {
			ListBrowser<FailoverItem> lb = failoverList(w);
			waitRead(lb, c, "is a member and appears to be online");
			assertFalse("the master is no member to remove", contextItem(lb, server(a), "Remove").isEnabled());
			MenuItem remove = contextItem(lb, server(c), "Remove");
			assertEquals("&Remove " + c.dsaDn + " from the group...", remove.getText());
			answer("Master information updated", null, "OK");
			choose(remove);
			waitSeen("Master information updated");
			assertTrue(seenWith("Master information updated").contains("\"" + c.dsaDn + "\" was removed from the group"));
			Entry fe = read(a, FAILOVER);
			assertFalse(fe.hasAttributeValue("failoverMember", c.dsaDn));
			assertTrue(fe.hasAttributeValue("failoverMember", b.dsaDn));
			waitTip(lb, c, "is a member with errors");
			assertTrue(row(lb, server(c)).errorText.contains("has been removed from the group"));
		});
	}

	/** J20: Show Errors for a server that claims to be master of a group that has another master. */
	@Test
	public void showFailoverErrors() throws Exception {
		TestEnv.Server x = server("j20x"), y = server("j20y");
		group("cn=group20,o=test", x);
		group("cn=group20,o=test", y);
		console(w -> {
			ListBrowser<FailoverItem> lb = failoverList(w);
			waitTip(lb, x, "is the group master");
			waitTip(lb, y, "claims to be the group master but has errors");
			MenuItem none = contextItem(lb, server(x), "Show Errors");
			assertFalse("a row without errors has none to show", none.isEnabled());
			MenuItem show = contextItem(lb, server(y), "Show Errors");
			assertEquals("Show Errors for " + server(y), show.getText());
			answer("Configuration errors for " + server(y), null, "OK");
			choose(show);
			waitSeen("Configuration errors for");
			String msg = seenWith("Configuration errors for");
			assertTrue(msg, msg.contains("This DSA claims to be the master, but the real master appears to be " + x.dsaDn));
			assertTrue(msg, msg.contains("This DSA has been removed from the group"));
		});
	}

	/** J21: Remove Inactive Groups drops groups whose members are all offline from the view and the preferences. */
	@Test
	public void removeInactiveGroups() throws Exception {
		TestEnv.Server a = server("j21a"), b = server("j21b");
		String group = "cn=group21,o=test";
		group(group, a, b);
		console(w -> {
			ListBrowser<FailoverItem> lb = failoverList(w);
			waitRead(lb, b, "is a member and appears to be online");
			assertEquals(group, PREFS.get("group0", null));
			a.stop();
			b.stop();
			scanNow(w);
			waitStatus(lb, a, "OFFLINE");
			waitTip(lb, b, "appears to be offline");
			choose(popupItem(w.shell, "Remove Inactive Groups"));
			waitFor(() -> row(lb, "Group \"" + group + "\"") == null && row(lb, "Empty table") != null, 20000);
			assertNull(row(lb, server(a)));
			assertNull(PREFS.get("group0", null));
		});
	}

	/** J41: Configuration > Failover shows "No Failover Configuration", then, once the server is a member, the group and its master. */
	@Test
	public void viewFailoverConfiguration() throws Exception {
		TestEnv.Server a = server("j41a"), b = server("j41b");
		String group = "cn=group41,o=test";
		console(w -> {
			D3MAppWindow bw = connect(w, b);
			assertTrue(failoverPage(bw).contains("No Failover Configuration"));
			group(group, a, b);
			choose(toolItem(bw, "Refresh"));
			waitFor(() -> {
				try {
					String page = failoverPage(bw);
					return page.contains(group) && page.contains(a.dsaDn) && !page.contains("No Failover Configuration");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, 20000);
			// A member whose configuration names no master.
			try (LDAPConnection c = new LDAPConnection("127.0.0.1", b.port, b.managerDn, b.password)) {
				c.modify(CONFIG, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.DELETE, "failoverMaster"));
			}
			choose(toolItem(bw, "Refresh"));
			waitFor(() -> {
				try {
					return failoverPage(bw).contains("< Not available >");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, 20000);
			pumpFor(600);
		});
	}

	/** J22 for a group's master: its agreement and its peer's half, naming the group as the wizard does, meet in one pair, under the master's DN. */
	@Test
	public void groupMasterAgreementPairsWithPeer() throws Exception {
		TestEnv.Server a = server("j22a"), b = server("j22b");
		group("cn=group22,o=test", a);
		DN area = new DN(a.context), da = new DN(a.dsaDn), db = new DN(b.dsaDn);
		BriritixDirectorySession s = D3MNonTaskUtil.connectDSA(a.profile(), false);
		s.getConfigManager().getShadowManager().create(db, 7, 1, area, true);
		s.unbind();
		s = D3MNonTaskUtil.connectDSA(b.profile(), false);
		s.getConfigManager().getShadowManager().create(new DN("cn=group22,o=test"), 7, 1, area, true, null, false);
		s.unbind();
		AccumulatedShadowInfo.refreshAgreementInfo();
		assertNotNull("both halves in one pair", AccumulatedShadowInfo.checkConsistency(new AgreementTuple(area, da, db)));
	}

	/** With no bind profile list loaded, a refresh of the list and a member's context menu still work. */
	@Test
	public void memberRowsWithoutProfileList() throws Exception {
		DN g = new DN("cn=groupnp,o=test"), m = new DN("cn=npm,o=test"), x = new DN("cn=npx,o=test");
		FailoverGroups.addInfo(m, g, m, Arrays.asList(m, x));
		FailoverGroups.addInfo(x, g, m, null);
		Field list = BriritixBindProfiles.class.getDeclaredField("list");
		list.setAccessible(true);
		Object saved = list.get(null);
		Shell sh = new Shell(TestEnv.display());
		try {
			list.set(null, null);
			FailoverListComposite c = new FailoverListComposite(sh, (FailoverListComposite.FailoverListCallback) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[] { FailoverListComposite.FailoverListCallback.class }, (p, mt, args) -> null));
			c.updateList(true, false);
			pumpFor(300);
			assertFalse(contextItem(field(c, "listBrowser"), "Server \"" + x + "\"", "Remove").isEnabled());
		} finally {
			list.set(null, saved);
			sh.dispose();
		}
	}
}
