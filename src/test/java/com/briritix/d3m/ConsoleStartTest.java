/*
 * Checks that the console starts against one test server, which is started once for the whole
 * class and stopped after it. The first test saves the server's profile to the store and expects
 * it to be listed, scanned and selected. The second empties the store and expects a notice. The
 * third puts a passphrase on the store and answers a wrong and then a right passphrase. Each test
 * writes to the store from Ui.store before Ui.console opens the window. Tests that empty the store
 * or set a passphrase put it back in finally, and removeProfile removes the server's profiles
 * after each test.
 */
package com.briritix.d3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.swt.widgets.ListBrowser;

/** The console starts (J1): D3MApp.main on the temporary per-user folder. */
public class ConsoleStartTest {
	/**
	 * Shared by all tests of the class; its name also keys the profile that removeProfile deletes
	 * after each test.
	 */
	private static TestEnv.Server s;

	@BeforeClass
	public static void startServer() throws Exception {
		// The suffix is nanoTime modulo 1,000,000 in base 36, so at most four characters: for
		// example 123456 gives "2n9c" and the name "cs2n9c".
		s = TestEnv.newServer("cs" + Long.toString(System.nanoTime() % 1000000, 36)).start();
	}

	@AfterClass
	public static void stopServer() {
		s.stop();
	}

	@After
	public void removeProfile() throws Exception {
		// Runs after every test, so a profile saved by one test is not in the next test's console.
		Ui.removeProfiles(s.name);
	}

	@Test
	public void consoleListsAndScansTheManagedProfile() throws Exception {
		// The profile is saved before Ui.console starts, so the console opens with it already in
		// the stored configuration.
		BindProfileList l = Ui.store();
		l.addProfile(s.profile());
		l.saveConfiguration();
		Ui.console(w -> {
			assertEquals(Display.getAppName(), w.shell.getText());
			List<String> tabs = new ArrayList<>();
			for (TabItem t : Ui.find(w.shell, TabFolder.class).getItems()) {
				tabs.add(t.getText());
			}
			assertEquals(Arrays.asList("Directory Servers", "Shadowing Agreements", "Failover"), tabs);
			ListBrowser<Object> list = Ui.serverList(w);
			// The scan result appears in the row's tooltip. String.valueOf turns a missing tooltip
			// into "null", so polling goes on for up to 20 seconds until the scan reports success.
			TestEnv.waitUntil(() -> String.valueOf(Ui.tooltip(list, s.name)).startsWith("Scan successful"), 20000);
			assertTrue(Ui.rows(list).contains("Managed Directory Servers"));
			// the profile's row is selected: its server runs here, so Connect and Stop are offered, Start is not
			assertTrue(Ui.toolItem(w.shell, "Connect").isEnabled());
			assertTrue(Ui.toolItem(w.shell, "Stop").isEnabled());
			assertFalse(Ui.toolItem(w.shell, "Start").isEnabled());
			assertTrue(Ui.toolItem(w.shell, "Create...").isEnabled());
			assertTrue(Ui.toolItem(w.shell, "Scan").isEnabled());
		});
	}

	@Test
	public void consoleWithoutManagedProfilesSaysSo() throws Exception {
		BindProfileList l = Ui.store();
		// These profiles are removed for the test and added back in finally, so later tests see
		// the store as it was.
		List<BindProfile> kept = l.getProfiles();
		for (BindProfile p : kept) {
			l.removeBindProfile(p);
		}
		l.saveConfiguration();
		try {
			// A one-element array, because the dialog handler lambda cannot assign a local
			// variable.
			boolean[] said = new boolean[1];
			// Registered before the console starts, so the notice is answered as soon as it opens.
			// Pressing OK lets start-up go on.
			Ui.when("No Managed DSAs Configured", d -> {
				said[0] = true;
				Ui.pressButton(d, "OK");
			});
			Ui.console(w -> {
				TestEnv.waitUntil(() -> said[0], 10000);
				assertEquals(0, Ui.serverList(w).getItemCount());
			});
		} finally {
			for (BindProfile p : kept) {
				l.addProfile(p);
			}
			l.saveConfiguration();
		}
	}

	@Test
	public void protectedStoreAsksForItsPassphrase() throws Exception {
		BindProfileList l = Ui.store();
		// The passphrase is set before the profile is saved, so the profile is stored under it.
		BriritixBindProfiles.changePassphrase("tb-start-pass");
		try {
			l.addProfile(s.profile());
			l.saveConfiguration();
			// asked[0] records the first prompt and asked[1] records the retry after the wrong
			// passphrase.
			boolean[] asked = new boolean[2];
			Ui.whenLabel("You must enter your passphrase", d -> {
				asked[0] = true;
				Ui.textAfter(d, "Passphrase:").setText("not-it");
				Ui.pressButton(d, "OK");
				// This handler is registered only inside the first one, so it waits for the
				// rejection that follows "not-it".
				Ui.whenLabel("The passphrase is not correct.", d2 -> {
					asked[1] = true;
					Ui.textAfter(d2, "Passphrase:").setText("tb-start-pass");
					Ui.pressButton(d2, "OK");
				});
			});
			Ui.console(w -> {
				// Both prompts must have been answered before the console hands over its window.
				assertTrue(asked[0] && asked[1]);
				TestEnv.waitUntil(() -> Ui.rows(Ui.serverList(w)).contains(s.name), 10000);
				// the store kept the password under its passphrase
				for (BindProfile p : BriritixBindProfiles.getBindProfileList()) {
					if (s.name.equals(p.getDisplayName())) {
						assertEquals(s.password, p.getPassword());
					}
				}
			});
		} finally {
			// Setting null removes the passphrase from the store.
			BriritixBindProfiles.changePassphrase(null);
			// as a new start would: the store opens without passphrase (and the remembered one is dropped)
			com.briritix.dsapigui.BindProfileUtils.loadBindProfiles(null, "", "", false, true);
		}
	}
}
