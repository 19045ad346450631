/*
 * Drives the main console window through UI scripts to check how bind profiles are listed, added,
 * modified, reloaded, removed and protected by a passphrase. One server is started for the whole
 * class and supplies the managed profile; a short suffix taken from the clock keeps the known
 * profile's name apart from names left by other runs. Each test first saves the store with the
 * server's profile and any extra ones, then opens the console and runs its script. Dialog answers
 * are registered with Ui.when or Ui.whenLabel before the menu choice that opens the dialog.
 * Results are checked both in the server list rows and in the store file on disk.
 */
package com.briritix.d3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.widgets.ListBrowser;

/** Main-window jobs on bind profiles: J2 list/show-hide known, J10 add, J11 modify, J12 remove, J13 reload, J14 passphrase. */
public class BindProfileJobsTest {
	/**
	 * Server shared by every test here; its name is also the display name of its managed profile.
	 */
	private static TestEnv.Server k;
	private static String known;

	@BeforeClass
	public static void startServer() throws Exception {
		// nanoTime modulo 1,000,000 written in base 36 has at most four characters, since 36^4 is
		// above a million; for example 123456 gives "2n9c".
		String run = Long.toString(System.nanoTime() % 1000000, 36);
		k = TestEnv.newServer("bp" + run).start();
		known = "known" + run;
	}

	@AfterClass
	public static void stopServer() {
		k.stop();
	}

	@After
	public void removeProfiles() throws Exception {
		// Removes every name a test here can leave behind: the server's own, the names it gets
		// after modify and after the on-disk edit, and the known profile.
		Ui.removeProfiles(k.name, k.name + "-mod", k.name + "-disk", known);
	}

	/** Runs the console with the server's managed profile (and extra profiles) in the store. */
	private static void console(Consumer<DSAWindow> script, BindProfile... extra) throws Exception {
		// The profiles are added and saved before the console opens, so the window finds them in
		// the store when it starts.
		BindProfileList l = Ui.store();
		l.addProfile(k.profile());
		for (BindProfile p : extra) {
			l.addProfile(p);
		}
		l.saveConfiguration();
		Ui.console(script);
	}

	/** The profile names saved in the store file. */
	private static List<String> saved() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(BriritixBindProfiles.getStoreFile())) {
			p.load(in);
		}
		List<String> out = new ArrayList<>();
		// Reads profile.0.name, profile.1.name and so on, and stops at the first index with no
		// name.
		for (int i = 0; p.getProperty("profile." + i + ".name") != null; i++) {
			out.add(p.getProperty("profile." + i + ".name"));
		}
		return out;
	}

	/** Chooses an item of the Directory Servers context menu on the row. */
	private static void contextMenu(DSAWindow w, String row, String item) {
		ListBrowser<Object> list = Ui.serverList(w);
		// The row is selected first so that the context menu acts on it.
		Ui.select(list, row);
		Ui.choose(Ui.item(list.getMenu(), item));
	}

	@Test
	public void listAndShowHideKnownServers() throws Exception {
		BindProfile kn = new BindProfile();
		kn.setDisplayName(known);
		// Not managed, so the profile is listed under the Known Directory Servers heading rather
		// than with the server.
		kn.setManaged(false);
		kn.setKnownDsaDN(new DN("cn=" + known + ",o=test"));
		kn.setKnownDsaPA(new PresentationAddress("ldap://127.0.0.1:9"));
		kn.setBindProfileAddress(new BindProfileAddress("ldap://127.0.0.1:9"));
		console(w -> {
			ListBrowser<Object> list = Ui.serverList(w);
			List<String> rows = Ui.rows(list);
			// The three checks require the order managed heading, server, known heading, known
			// profile.
			assertTrue(rows.toString(), rows.indexOf("Managed Directory Servers") < rows.indexOf(k.name));
			assertTrue(rows.toString(), rows.indexOf(k.name) < rows.indexOf("Known Directory Servers"));
			assertTrue(rows.toString(), rows.indexOf("Known Directory Servers") < rows.indexOf(known));

			MenuItem toggle = Ui.menuBarItem(w.shell, "Hide Known Directory Servers");
			// The menu item toggles: after hiding, its text offers Display instead of Hide, and a
			// second choice brings the known rows back.
			Ui.choose(toggle);
			assertFalse(Ui.rows(list).contains(known));
			assertFalse(Ui.rows(list).contains("Known Directory Servers"));
			assertTrue(Ui.rows(list).contains(k.name));
			assertEquals("Display Known Directory Servers", Ui.strip(toggle.getText()));
			Ui.choose(toggle);
			assertTrue(Ui.rows(list).contains(known));

			// only offered on the Directory Servers tab
			TabFolder tabs = Ui.find(w.shell, TabFolder.class);
			// SWT's setSelection sends no Selection event, so the listeners are notified by hand
			// with the newly shown tab as the event item.
			Event e = new Event();
			e.item = tabs.getItem(2);
			tabs.setSelection(2);
			tabs.notifyListeners(SWT.Selection, e);
			assertFalse(toggle.isEnabled());
			e.item = tabs.getItem(0);
			tabs.setSelection(0);
			tabs.notifyListeners(SWT.Selection, e);
			assertTrue(toggle.isEnabled());
		}, kn);
	}

	@Test
	public void newBindProfileIsListedSavedAndNamedUniquely() throws Exception {
		console(w -> {
			// One-element array so the lambda can hand the error message out for the check after
			// the dialog closes.
			String[] noName = new String[1];
			Ui.when("New Bind Profile", d -> {
				Ui.textAfter(d, "Display name:").setText("");
				noName[0] = ((org.eclipse.jface.wizard.WizardDialog) d.getData()).getCurrentPage().getErrorMessage();
				// A name already in use, which the dialog is expected to accept and turn into the
				// server name plus " (2)".
				Ui.textAfter(d, "Display name:").setText(k.name); // a name in use
				Ui.textAfter(d, "Host name:").setText("127.0.0.1");
				Ui.textAfter(d, "Port:").setText(Integer.toString(k.port));
				Ui.pressButton(d, "Next >");
				Ui.textAfter(d, "Bind DN:").setText(k.managerDn);
				Ui.textAfter(d, "Password:").setText(k.password);
				Ui.pressButton(d, "Next >");
				Ui.pressButton(d, "Read from Server");
				assertEquals(k.dsaDn, Ui.textAfter(d, "Directory server DN:").getText());
				Ui.pressButton(d, "Finish");
			});
			Ui.choose(Ui.dropDownItem(w.shell, "New Bind Profile"));
			assertEquals("Enter a display name for the bind profile", noName[0]);
			String unique = k.name + " (2)";
			List<String> rows = Ui.rows(Ui.serverList(w));
			assertTrue(rows.toString(), rows.contains(unique));
			assertTrue("managed rows by name: " + rows, rows.indexOf(k.name) < rows.indexOf(unique));
			// saved() throws checked exceptions that the Consumer lambda cannot pass on, so they
			// are rethrown as AssertionError.
			try {
				assertTrue(saved().contains(unique));
				assertTrue(saved().contains(k.name));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// String.valueOf turns a missing tooltip into "null", so the wait keeps polling for up
			// to 20000 ms instead of throwing.
			TestEnv.waitUntil(() -> String.valueOf(Ui.tooltip(Ui.serverList(w), unique)).startsWith("Scan successful"), 20000);
		});
	}

	@Test
	public void modifyRemoveAndReloadProfiles() throws Exception {
		console(w -> {
			try {
				// J11 Modify: the profile is replaced under its new name
				Ui.when("Modify Bind Profile", d -> {
					Ui.textAfter(d, "Display name:").setText(k.name + "-mod");
					Ui.pressButton(d, "Finish");
				});
				contextMenu(w, k.name, "Modify");
				assertTrue(Ui.rows(Ui.serverList(w)).contains(k.name + "-mod"));
				assertFalse(Ui.rows(Ui.serverList(w)).contains(k.name));
				// Exactly one saved name starts with the server's name, so Modify replaced the
				// entry instead of adding a second one.
				assertEquals(1, saved().stream().filter(n -> n.startsWith(k.name)).count());
				assertTrue(saved().contains(k.name + "-mod"));

				// J13 Reload, with a server window open: asks first, closes the windows, reads the store again
				D3MAppWindow sw = ScanAndDumpTest.connect(w, k, k.name + "-mod");
				// The store is read and written as ISO-8859-1, the encoding Properties uses; the
				// "-mod" value is renamed "-disk" so a reload can be told apart from the list
				// already in memory.
				String text = new String(Files.readAllBytes(BriritixBindProfiles.getStoreFile().toPath()), StandardCharsets.ISO_8859_1);
				Files.write(BriritixBindProfiles.getStoreFile().toPath(),
						text.replace("=" + k.name + "-mod\n", "=" + k.name + "-disk\n").getBytes(StandardCharsets.ISO_8859_1));
				MenuItem reload = Ui.menuBarItem(w.shell, "Reload Bind Profiles");
				Ui.when("Reload bind profiles", d -> Ui.pressButton(d, "Cancel"));
				TestEnv.pump(700);
				Ui.choose(reload);
				// Cancel keeps the server window and the list as they were.
				assertFalse(sw.isDisposed());
				assertTrue(Ui.rows(Ui.serverList(w)).contains(k.name + "-mod"));
				Ui.when("Reload bind profiles", d -> Ui.pressButton(d, "OK"));
				Ui.choose(reload);
				assertTrue(sw.isDisposed());
				assertTrue(Ui.rows(Ui.serverList(w)).contains(k.name + "-disk"));
				assertFalse(Ui.rows(Ui.serverList(w)).contains(k.name + "-mod"));

				// J12 Remove, with a server window open: Cancel keeps it, OK removes profile and window
				sw = ScanAndDumpTest.connect(w, k, k.name + "-disk");
				TestEnv.pump(700);
				Ui.when("Remove bind profile", d -> Ui.pressButton(d, "Cancel"));
				contextMenu(w, k.name + "-disk", "Remove");
				assertTrue(Ui.rows(Ui.serverList(w)).contains(k.name + "-disk"));
				assertFalse(sw.isDisposed());
				Ui.when("Remove bind profile", d -> Ui.pressButton(d, "OK"));
				contextMenu(w, k.name + "-disk", "Remove");
				assertFalse(Ui.rows(Ui.serverList(w)).contains(k.name + "-disk"));
				assertTrue(sw.isDisposed());
				assertFalse(saved().contains(k.name + "-disk"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** File > Change Profile passphrase, answering the dialog with old (null: no such field), new and confirm. */
	private static void changePassphrase(DSAWindow w, String old, String neu, String confirm, String... retry) {
		Ui.when("Change Profile Passphrase", d -> {
			if (old != null) {
				Ui.textAfter(d, "Old passphrase:").setText(old);
			}
			// Without an old passphrase field, the new passphrase field is labelled just
			// "Passphrase:".
			Ui.textAfter(d, old != null ? "New passphrase:" : "Passphrase:").setText(neu);
			Ui.textAfter(d, "Confirm passphrase:").setText(confirm);
			Ui.pressButton(d, "OK");
			if (retry.length > 0) {
				// the dialog comes back: the old passphrase was not correct
				Ui.whenLabel("The old passphrase is not correct.", d2 -> {
					Ui.textAfter(d2, "Old passphrase:").setText(retry[0]);
					Ui.textAfter(d2, "New passphrase:").setText(neu);
					Ui.textAfter(d2, "Confirm passphrase:").setText(neu);
					Ui.pressButton(d2, "OK");
				});
			}
			Ui.whenLabel("Remove the passphrase?", c -> Ui.pressButton(c, "OK"));
			// An empty new passphrase gets the removal message; any other gets the changed
			// message.
			Ui.whenLabel(neu.isEmpty() ? "The bind profile store has no passphrase now." : "The passphrase has been changed.",
					i -> Ui.pressButton(i, "OK"));
		});
		Ui.choose(Ui.menuBarItem(w.shell, "Change Profile passphrase"));
	}

	@Test
	public void changeProfilePassphrase() throws Exception {
		// The finally block removes any passphrase still set, so a failing test does not leave the
		// store protected for later tests.
		try {
			console(w -> {
				try {
					// the two new passphrases must match
					Ui.when("Change Profile Passphrase", d -> {
						Ui.textAfter(d, "Passphrase:").setText("a");
						Ui.textAfter(d, "Confirm passphrase:").setText("b");
						// With "a" and "b" not matching, OK stays disabled and the dialog is
						// cancelled.
						assertFalse(TestEnv.button(d, "OK").isEnabled());
						Ui.pressButton(d, "Cancel");
					});
					Ui.choose(Ui.menuBarItem(w.shell, "Change Profile passphrase"));
					assertFalse(BriritixBindProfiles.isPassphraseProtected());

					changePassphrase(w, null, "tb-one", "tb-one");
					assertTrue(BriritixBindProfiles.isPassphraseProtected());
					assertTrue(BriritixBindProfiles.open("tb-one"));

					// a wrong old passphrase is refused, then the right one changes it
					changePassphrase(w, "not-it", "tb-two", "tb-two", "tb-one");
					Ui.check();
					// After the change only the new passphrase opens the store.
					assertFalse(BriritixBindProfiles.open("tb-one"));
					assertTrue(BriritixBindProfiles.open("tb-two"));
					assertTrue(saved().contains(k.name));

					// an empty passphrase removes the protection again
					changePassphrase(w, "tb-two", "", "");
					assertFalse(BriritixBindProfiles.isPassphraseProtected());
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			if (BriritixBindProfiles.isPassphraseProtected()) {
				BriritixBindProfiles.changePassphrase(null);
			}
		}
	}
}
