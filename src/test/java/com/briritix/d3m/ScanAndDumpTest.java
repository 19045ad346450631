/*
 * Drives the console's main window and server windows through their widgets against LDAP servers
 * from TestEnv, one started and one only created, so a scan finds one server reachable and one
 * not. Class setup gives both servers and a failover group names unique to the run, and class
 * teardown removes preference entries that the failover view stored for them. Each test goes
 * through console(), which saves the servers' profiles to the store before the console starts, and
 * connect(), which opens a server window and waits until its session is bound. Results are checked
 * by reading the server over a separate LDAP connection bound as its manager. After each test the
 * profiles are removed again.
 */
package com.briritix.d3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.logging.BriritixLogRecord.MSGlevel;
import com.briritix.logging.BriritixLogger;
import com.briritix.swt.widgets.ListBrowser;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

/** The main window's scan (J3), and the server window's dump (J25) and Create dialogs, against stand-in servers. */
public class ScanAndDumpTest {
	/**
	 * up is started in class setup and down never is, so every scan reports up as reachable and
	 * down as unreachable.
	 */
	private static TestEnv.Server up, down;
	private static String group;

	@BeforeClass
	public static void servers() throws Exception {
		// names of their own, so that failover groups the console keeps in its preferences never match
		String run = Long.toString(System.nanoTime() % 1000000, 36);
		// run is the nanosecond clock modulo one million written in base 36, so it has at most
		// four characters because 999999 is below 36^4; for example 123456 becomes "2n9c", which
		// gives the names sdup2n9c and sddown2n9c.
		up = TestEnv.newServer("sdup" + run).start();
		down = TestEnv.newServer("sddown" + run);
		// The same group DN is created by the failover test and looked for again in stopServers.
		group = "cn=tbgroup" + run + ",o=test";
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Only up was started, so only up is stopped here.
		up.stop();
		// the failover view keeps the groups it saw in the user's preferences: forget this test's group
		Preferences prefs = Preferences.userNodeForPackage(com.briritix.d3m.widgets.FailoverListComposite.class);
		// Keys are not known in advance, so every key is read and matched by its value, ignoring
		// case, against this run's group DN or up's DSA DN.
		for (String k : prefs.keys()) {
			String v = prefs.get(k, "");
			if (v.equalsIgnoreCase(group) || v.equalsIgnoreCase(up.dsaDn)) {
				prefs.remove(k);
			}
		}
		// Flushing writes the removals to the backing store before the JVM ends.
		prefs.flush();
	}

	@After
	public void removeProfiles() throws Exception {
		// Runs after every test, so each test's console() starts from a store without these two
		// profiles.
		Ui.removeProfiles(up.name, down.name);
	}

	/** Runs the console with both servers' managed profiles in the store. */
	static void console(Consumer<DSAWindow> script, TestEnv.Server... servers) throws Exception {
		BindProfileList l = Ui.store();
		for (TestEnv.Server s : servers) {
			l.addProfile(s.profile());
		}
		// The store is saved before the console starts, so the console lists the servers when its
		// window opens.
		l.saveConfiguration();
		Ui.console(script);
	}

	/** A store without passphrase keeps no passwords: the listed profile is given its password again. */
	static void givePassword(TestEnv.Server s) throws Exception {
		// Looks the profile up by DSA DN in the process-wide list, so it must run after console()
		// has put the profile into the store.
		BriritixBindProfiles.getBindProfileList().getProfile(new DN(s.dsaDn)).setPassword(s.password);
	}

	/** Connect (toolbar) on the server's row; returns its server window. */
	static D3MAppWindow connect(DSAWindow w, TestEnv.Server s) throws Exception {
		return connect(w, s, s.name);
	}

	/**
	 * row is the text of the list row to select; the two-argument form passes the server's name.
	 */
	static D3MAppWindow connect(DSAWindow w, TestEnv.Server s, String row) throws Exception {
		givePassword(s);
		Ui.select(Ui.serverList(w), row);
		Ui.choose(Ui.toolItem(w.shell, "Connect"));
		DN dn = new DN(s.dsaDn);
		// Waits up to 20 s until a context exists for the server's DN and that context's window is
		// open.
		TestEnv.waitUntil(() -> DSAContextManager.getExistingContext(dn) != null
				&& DSAContextManager.getExistingContext(dn).isWindowOpen(), 20000);
		// Takes the first app window, so callers connect to one server at a time.
		D3MAppWindow sw = D3MNonTaskUtil.getAllAppWindows().get(0);
		// The status line starts with "Session is bound" only once the bind has finished, so later
		// menu choices act on a bound session.
		TestEnv.waitUntil(() -> Ui.status(sw.shell).startsWith("Session is bound"), 10000);
		return sw;
	}

	/**
	 * File > Close children, once the server window's delayed input checks (armed when it was
	 * filled, run 500 ms later) have run while it is still open.
	 */
	static void closeServerWindows(DSAWindow w) {
		// Each server window must be idle first, so no task is still running when the delayed
		// checks and the close happen.
		for (D3MAppWindow sw : D3MNonTaskUtil.getAllAppWindows()) {
			idle(sw);
		}
		// 700 ms of event pumping covers the 500 ms delay of the input checks with some margin.
		TestEnv.pump(700);
		Ui.choose(Ui.menuBarItem(w.shell, "Close children"));
		// Close children returns at once; the wait of up to 5 s is for every server window to be
		// gone.
		TestEnv.waitUntil(() -> !D3MNonTaskUtil.anyWindowsOpen(), 5000);
	}

	/** Waits until the server window runs no task (its status line is its own again). */
	static void idle(D3MAppWindow sw) {
		// Both "Session is bound" and any other session status match the prefix, while a running
		// task shows a different status text.
		TestEnv.waitUntil(() -> Ui.status(sw.shell).startsWith("Session is"), 20000);
	}

	static LDAPConnection ldap(TestEnv.Server s) throws Exception {
		// Binds as the server's manager DN, so the configuration subtree can be read and written
		// directly.
		return new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password);
	}

	static boolean configHas(TestEnv.Server s, String filter) {
		try (LDAPConnection c = ldap(s)) {
			// Searches the whole cn=configuration subtree; the result is true as soon as one entry
			// matches the filter.
			return c.search("cn=configuration", SearchScope.SUB, filter).getEntryCount() > 0;
		} catch (Exception e) {
			// Failures become AssertionError, so the method can be called inside waitUntil
			// lambdas, which cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void scanMarksRunningAndStoppedServers() throws Exception {
		// A copy-on-write list lets the listener add log texts while waitUntil streams the same
		// list.
		List<String> polls = new java.util.concurrent.CopyOnWriteArrayList<>();
		BriritixLogger.Listener l = (level, facility, text, msg, time, args, t) -> polls.add(text);
		// The listener collects every text logged at information level; the finally block removes
		// it, so later tests do not keep collecting.
		BriritixLogger.addListener(MSGlevel.information, l);
		try {
			console(w -> {
				ListBrowser<Object> list = Ui.serverList(w);
				// the console scans once at start; "Scan now" scans again
				for (int round = 0; round < 2; round++) {
					// Round 0 checks the scan the console runs at start, and round 1 checks the
					// scan started by Scan now; each round waits up to 20 s for both tooltips and
					// the status line.
					TestEnv.waitUntil(() -> String.valueOf(Ui.tooltip(list, up.name)).startsWith("Scan successful")
							&& String.valueOf(Ui.tooltip(list, down.name)).startsWith("Could not reach the server")
							&& Ui.status(w.shell).contains("Last scan:"), 20000);
					// The status may say disabled or enabled, because the interval comes from the
					// user's stored preferences.
					assertTrue(Ui.status(w.shell).matches("Automatic scans (disabled|enabled)\\. Last scan: .*"));
					assertTrue(Ui.tooltip(list, up.name).contains("Managed DSA"));
					if (round == 0) {
						// Clearing the list means the wait below can only be met by log texts from
						// the second scan.
						polls.clear();
						Ui.choose(Ui.dropDownItem(w.shell, "Scan now"));
						// The second scan must log both an unreachable down and a reference line
						// for up before round 1 checks the rows.
						TestEnv.waitUntil(() -> polls.stream().anyMatch(p -> p.startsWith("unable to contact " + down.address()))
								&& polls.stream().anyMatch(p -> p.startsWith(up.address() + " (ref:#")), 20000);
					}
				}
			}, up, down);
		} finally {
			BriritixLogger.removeListener(l);
		}
	}

	@Test
	public void dumpConfigurationWritesTheConfigurationSubtree() throws Exception {
		// A fresh temporary directory each run, so the dump never lands on a file left from an
		// earlier run.
		File out = new File(Files.createTempDirectory("dump").toFile(), "config.ldif");
		console(w -> {
			try {
				D3MAppWindow sw = connect(w, up);
				// A one-element array lets the dialog handler, a lambda, set a flag that the test
				// then reads.
				boolean[] told = new boolean[1];
				// Handlers are registered before the menu choice that opens their dialogs; the
				// first one types the output path.
				Ui.when("Dump Configuration", s -> {
					Ui.find(s, Text.class).setText(out.getAbsolutePath());
					Ui.pressButton(s, "OK");
				});
				Ui.when("LDIF Dump", s -> {
					told[0] = true;
					Ui.pressButton(s, "OK");
				});
				// The second dialog, titled LDIF Dump, appears only once the dump has been
				// written, which sets told.
				Ui.choose(Ui.menuBarItem(sw.shell, "Dump Configuration..."));
				TestEnv.waitUntil(() -> told[0], 20000);
				// Server windows are closed before the script returns, so the console can end
				// without open children.
				closeServerWindows(w);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, up);
		// The file is read after the console has closed; DNs are normalized so that they compare
		// equal to the server's DNs whatever their case and spacing.
		List<String> dumped = new ArrayList<>();
		try (LDIFReader r = new LDIFReader(out)) {
			for (Entry e = r.readEntry(); e != null; e = r.readEntry()) {
				dumped.add(e.getParsedDN().toNormalizedString());
			}
		}
		List<String> onServer = new ArrayList<>();
		try (LDAPConnection c = ldap(up)) {
			for (Entry e : c.search("cn=configuration", SearchScope.SUB, "(objectClass=*)").getSearchEntries()) {
				onServer.add(e.getParsedDN().toNormalizedString());
			}
		}
		// The subtree's root is dumped first.
		assertEquals("cn=configuration", dumped.get(0));
		// Equal counts together with containsAll mean the dump holds exactly the server's
		// configuration entries.
		assertEquals(onServer.size(), dumped.size());
		assertTrue(dumped.containsAll(onServer));
		// The data suffix o=<name> lies outside cn=configuration, so it must not appear in the
		// dump.
		assertFalse(dumped.contains("o=" + up.name));
	}

	@Test
	public void createMenuDialogsWriteToTheServer() throws Exception {
		console(w -> {
			try {
				D3MAppWindow sw = connect(w, up);

				// Database
				Ui.when("New Database", s -> {
					Text name = Ui.find(s, Text.class);
					// OK stays disabled until a database name is typed.
					assertFalse(TestEnv.button(s, "OK").isEnabled());
					name.setText("tbdb");
					Ui.pressButton(s, "OK");
				});
				Ui.choose(Ui.dropDownItem(sw.shell, "Database"));
				// Waits up to 20 s for a configuration entry with cn=tbdb.
				TestEnv.waitUntil(() -> configHas(up, "(cn=tbdb)"), 20000);
				idle(sw);
				Ui.check();

				// Peer Configuration: the other known server becomes a peer
				Ui.when("New Peer Directory Server", s -> {
					Combo dsa = Ui.find(s, Combo.class);
					// select() does not notify listeners, so the Selection event is sent by hand
					// for the dialog to take down's DN.
					dsa.select(dsa.indexOf(down.dsaDn));
					dsa.notifyListeners(SWT.Selection, new Event());
					Ui.pressButton(s, "OK");
				});
				Ui.choose(Ui.dropDownItem(sw.shell, "Peer Configuration"));
				// The new peer entry names down by its DSA DN.
				TestEnv.waitUntil(() -> configHas(up, "(peerDSA=" + down.dsaDn + ")"), 20000);
				idle(sw);

				// Failover Configuration: this server becomes the master of a new group
				boolean[] created = new boolean[1];
				// The first dialog asks for the group DN, and the second confirms the creation by
				// setting created.
				Ui.when("Create Failover Group", s -> {
					Ui.find(s, Text.class).setText(group);
					Ui.pressButton(s, "OK");
				});
				Ui.when("Failover Configuration Created", s -> {
					created[0] = true;
					Ui.pressButton(s, "OK");
				});
				Ui.choose(Ui.dropDownItem(sw.shell, "Failover Configuration"));
				TestEnv.waitUntil(() -> created[0], 20000);
				idle(sw);
				// One configuration entry must name both the new group and up as its master.
				assertTrue(configHas(up, "(&(failoverGroup=" + group + ")(failoverMaster=" + up.dsaDn + "))"));
				closeServerWindows(w);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, up, down);
	}
}
