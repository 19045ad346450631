/*
 * Checks main-window jobs through the JobsKit helpers: Scan now with each row's icon and tooltip
 * and the tab icon, the automatic scan interval kept as a user preference, Connect, and File >
 * Close children. Server a starts in class setup and b is created stopped; both profiles are added
 * once and the store is restored after the class. Before each test the stored interval is saved
 * and set to "0", and after each test it is put back and b is stopped again, because one test
 * starts b. Every test hands a script to console(), which runs it against the main window.
 */
package com.briritix.d3m;

import static com.briritix.d3m.JobsKit.*;
import static org.junit.Assert.*;

import java.util.prefs.Preferences;

import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.images.D3MImages;

/** Main window jobs: Scan now, automatic scan intervals, Connect and File > Close children. */
public class ScanConnectJobsTest {
	/**
	 * The interval is kept in the user preference node of DSAWindow's package, the same node the
	 * console reads when it starts.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(DSAWindow.class);
	private static final String KEY = "automaticScanInterval";
	private static TestEnv.Server a, b;
	/**
	 * null when the key was absent before the test, in which case restoreInterval removes it
	 * again.
	 */
	private String savedInterval;

	@BeforeClass
	public static void servers() throws Exception {
		a = TestEnv.newServer("scanA").start();
		b = TestEnv.newServer("scanB");
		addProfiles(a.profile(), b.profile());
	}

	@AfterClass
	public static void stopServers() throws Exception {
		a.stop();
		b.stop();
		restoreStore("scanA", "scanB");
	}

	@Before
	public void saveInterval() {
		savedInterval = prefs.get(KEY, null);
		// "0" is the value the Never choice writes, so no automatic scan runs unless a test asks
		// for one.
		prefs.put(KEY, "0");
	}

	@After
	public void restoreInterval() throws Exception {
		if (savedInterval == null) {
			prefs.remove(KEY);
		} else {
			prefs.put(KEY, savedInterval);
		}
		prefs.flush();
		// The scan test starts b, so b is stopped after every test and the next test again finds
		// it unreachable.
		b.stop();
	}

	private static TabFolder tabs(DSAWindow w) {
		// The main window's tab folder, read from its field named folder.
		return field(w, "folder");
	}

	@Test
	public void scanNowShowsEachServersStatusAndTheWorstOnTheTab() throws Exception {
		console(w -> {
			choose(popupItem(w, "Scan now"));
			waitFor(() -> tip(w, "scanA").startsWith("Scan successful")
					&& tip(w, "scanB").startsWith("Could not reach the server"), 15000);
			// The row and tab icons can change after the tooltips do, so events are pumped for 200
			// ms before they are compared.
			pumpFor(200);
			assertSame(D3MImages.dsaOnlineIcon, row(w, "scanA").getImage(0));
			assertSame(D3MImages.dsaOfflineIcon, row(w, "scanB").getImage(0));
			assertTrue(status(w), status(w).startsWith("Automatic scans disabled. Last scan: "));
			// The tab's icon shows the worst row: with scanB offline the first tab shows the
			// offline icon.
			assertSame(D3MImages.dsaOfflineIcon, tabs(w).getItem(0).getImage());
			try {
				// Once b is running a second scan finds both servers online, and the tab icon
				// turns online too.
				b.start();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			choose(popupItem(w, "Scan now"));
			waitFor(() -> tip(w, "scanB").startsWith("Scan successful"), 15000);
			pumpFor(200);
			assertSame(D3MImages.dsaOnlineIcon, tabs(w).getItem(0).getImage());
		});
	}

	@Test
	public void automaticScanIntervalsAreKeptForTheNextStart() throws Exception {
		// A stored "5" must start the console with Never selected and automatic scans disabled.
		prefs.put(KEY, "5");
		console(w -> {
			assertTrue(popupItem(w, "Never").getSelection());
			waitFor(() -> status(w).startsWith("Automatic scans disabled. Last scan: "), 15000);
			choose(popupItem(w, "Every 60 seconds"));
			// The choice is written to the preferences at once, not when the console ends.
			assertEquals("60", prefs.get(KEY, null));
			waitFor(() -> status(w).startsWith("Automatic scans enabled. Last scan: "), 15000);
			// A user-specified interval: the timer rescans by itself, seen when a server stops.
			TestEnv.whenShellOpens("Number of Seconds", s -> {
				Text t = find(s, Text.class);
				t.setText("10");
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			choose(popupItem(w, "User Specified Interval..."));
			assertEquals("10", prefs.get(KEY, null));
			assertTrue(popupItem(w, "User Specified Interval...").getSelection());
			waitFor(() -> tip(w, "scanA").startsWith("Scan successful"), 15000);
			// No Scan now follows, so the tooltip can only change through the 10-second timer's
			// own scan within the 15 s wait.
			a.stop();
			waitFor(() -> tip(w, "scanA").startsWith("Could not reach the server"), 15000);
			// The 120-second choice is made inside the first console and checked after it has
			// closed.
			choose(popupItem(w, "Every 120 seconds"));
		});
		// a is started again so that later tests find it running.
		a.start();
		assertEquals("120", prefs.get(KEY, null));
		// A second console reads the kept interval: the 120-second item is selected at start, and
		// choosing Never writes "0".
		console(w -> {
			assertTrue(popupItem(w, "Every 120 seconds").getSelection());
			choose(popupItem(w, "Never"));
		});
		assertEquals("0", prefs.get(KEY, null));
	}

	@Test
	public void connectOpensOneWindowPerServerAndCloseChildrenClosesThem() throws Exception {
		console(w -> {
			selectRow(w, "scanA");
			choose(tool(w, "Connect"));
			// A server window's title is the server's name, " - " and the application name.
			String title = "scanA - " + org.eclipse.swt.widgets.Display.getAppName();
			// The toolbar is enabled again once Connect has finished.
			waitFor(() -> shell(title) != null && w.toolbar.getEnabled(), 15000);
			Shell first = shell(title);
			selectRow(w, "scanB");
			// After another row was selected and the main window activated again, a second Connect
			// on scanA must bring forward the existing window rather than open another one.
			w.shell.setActive();
			selectRow(w, "scanA");
			choose(tool(w, "Connect"));
			waitFor(() -> w.toolbar.getEnabled(), 15000);
			assertSame(first, TestEnv.display().getActiveShell());
			// Exactly one shell may carry scanA's title.
			int count = 0;
			for (Shell s : TestEnv.display().getShells()) {
				count += title.equals(s.getText()) ? 1 : 0;
			}
			assertEquals(1, count);
			assertTrue(D3MNonTaskUtil.anyWindowsOpen());

			// A stopped server gives the connection error.
			String[] error = new String[2];
			// scanB is stopped, so Connect opens an error dialog; the handler records its title
			// and text and closes it.
			TestEnv.whenShellOpens("Connect to directory server", s -> {
				error[0] = s.getText();
				error[1] = texts(s);
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			selectRow(w, "scanB");
			choose(tool(w, "Connect"));
			waitFor(() -> error[0] != null, 15000);
			// The message must name scanB or give its address without the address's first seven
			// characters.
			assertTrue(error[1], error[1].contains("scanB") || error[1].contains(b.address().substring(7)));
			// A failed connection leaves no server window for scanB.
			assertNull(shell("scanB - " + org.eclipse.swt.widgets.Display.getAppName()));

			// Close children is enabled only while a server window is open, and is disabled again
			// once all are closed.
			MenuItem close = fileItem(w, "Close children");
			assertTrue(close.isEnabled());
			choose(close);
			waitFor(() -> first.isDisposed(), 5000);
			assertFalse(D3MNonTaskUtil.anyWindowsOpen());
			assertFalse(fileItem(w, "Close children").isEnabled());
		});
	}
}
