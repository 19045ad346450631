/*
 * Tests the two Create menu entries of the main console window. The licence check refuses both
 * from the menu, and the test then runs the steps that follow a passed check itself. Each test
 * builds a DSASetupWizard, scripts its dialog with fillAndFinish before opening it, and hands the
 * result to listAndConnect, which uses reflection to reach private members of DSAWindow to list,
 * select and mark the server and open its window. A source server with a marker entry is started
 * once for the class so the shadow test can check that its data was copied. Cleanup stops the
 * source and any server the wizard made, found through its profile's pid file, and restores the
 * profile store.
 */
package com.briritix.d3m;

import static com.briritix.d3m.JobsKit.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapigui.wizard.DSASetupWizard;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.Briritix;
import com.unboundid.ldap.sdk.LDAPConnection;

/**
 * Create > New Directory Server and Shadow Directory Server: refused by the licence check from the
 * toolbar; behind it, runNewDSAWizard's body as DSAWindow joins it (setup wizard, list, status, connect).
 */
public class NewServerJobsTest {
	/**
	 * The test asserts that anyTemplatesPresent returns null for this list and non-null for
	 * "mhs-dsa-setup" alone.
	 */
	private static final List<String> TEMPLATES = Arrays.asList("dsa-setup", "mhs-dsa-setup", "mlink-dsa-setup",
			"sls-dsa-setup");
	private static TestEnv.Server src;

	@BeforeClass
	public static void server() throws Exception {
		src = TestEnv.newServer("shadowSrc").start();
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", src.port, src.managerDn, src.password)) {
			// The entry the shadow test waits for on the new server, which proves that data was
			// copied from this source.
			c.add("dn: cn=marker," + src.context, "objectClass: device", "cn: marker");
		}
		// Registers the source's profile so the console lists it and the shadow test can select
		// its row.
		addProfiles(src.profile());
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		src.stop();
		// Servers made by the wizard are found by display name; a null profile means that test
		// stopped before the profile was saved.
		for (String n : new String[] { "newServer", "shadowServer" }) {
			BindProfile bp = profile(n);
			if (bp != null) {
				// Stops each server through the pid file in its directory; the new-server test
				// asserts that this file exists.
				Briritix.stopServer(bp.getDsadir() + File.separator + "dsa.pid");
			}
		}
		restoreStore("shadowSrc", "newServer", "shadowServer");
	}

	/** The wizard page's text field that follows the label. */
	static Text field(Composite c, String label) {
		// Searches depth-first in child order and returns the first Text that directly follows a
		// Label whose text equals label exactly, colon included, or null; callers use the result
		// without a null check.
		Control[] k = c.getChildren();
		for (int i = 0; i < k.length; i++) {
			// The bounds check keeps a Label that is the last child from matching.
			if (k[i] instanceof Label && label.equals(((Label) k[i]).getText()) && i + 1 < k.length
					&& k[i + 1] instanceof Text) {
				return (Text) k[i + 1];
			}
			if (k[i] instanceof Composite) {
				Text t = field((Composite) k[i], label);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Fills in the wizard as a user does (first a mistaken confirmation) and presses Finish. */
	static void fillAndFinish(DSASetupWizard wizard, String name, String[] mistake) {
		// Matches the wizard shell by its title prefix and must be registered before the dialog is
		// opened, since open blocks.
		TestEnv.whenShellOpens("New ", d -> {
			field(d, "Display name:").setText(name);
			field(d, "Host name:").setText("127.0.0.1");
			// Port 0 makes the OS pick a free port; the socket closes when the try block ends, so
			// the new server can bind that port.
			try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
				field(d, "Port:").setText(Integer.toString(ss.getLocalPort()));
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			field(d, "Manager password:").setText("pw-" + name);
			// A deliberately wrong confirmation: Finish is expected to be disabled, and the page's
			// error message is recorded.
			field(d, "Confirm password:").setText("other");
			Button finish = TestEnv.button(d, "Finish");
			// Records "Finish enabled" instead if validation did not block, so the caller's
			// assertion message shows what happened.
			mistake[0] = finish.isEnabled() ? "Finish enabled"
					: ((org.eclipse.jface.dialogs.DialogPage) wizard.getStartingPage()).getErrorMessage();
			// The matching confirmation must enable Finish before it is pressed.
			field(d, "Confirm password:").setText("pw-" + name);
			assertTrue(finish.isEnabled());
			TestEnv.press(finish);
		});
	}

	/** What runNewDSAWizard does once its checks have passed: list, select and mark the new server, then connect. */
	static BindProfile listAndConnect(DSAWindow w, DSASetupWizard wizard, int clicked) throws Exception {
		// A cancelled or closed wizard fails here, before anything is listed.
		assertEquals(Dialog.OK, clicked);
		BindProfile newBp = wizard.getNewBindProfile();
		// The item type is a private nested class, so it is built through its BindProfile
		// constructor by reflection.
		Class<?> itemClass = Class.forName(DSAWindow.class.getName() + "$BindProfileItem");
		Constructor<?> ctor = itemClass.getDeclaredConstructor(BindProfile.class);
		ctor.setAccessible(true);
		Object item = ctor.newInstance(newBp);
		@SuppressWarnings("unchecked")
		ListBrowser<Object> lb = JobsKit.field(w, "managedListBrowser");
		lb.addItem(item);
		lb.setSelected(item);
		Class<?> status = Class.forName(DSAWindow.class.getName() + "$DSAStatus");
		Method ums = DSAWindow.class.getDeclaredMethod("updateMonitorStatus", BindProfile.class, status);
		ums.setAccessible(true);
		// The ScannedOK constant is read as a static field and passed as the server's status,
		// which makes the tooltip start with "Scan successful".
		ums.invoke(w, newBp, status.getField("ScannedOK").get(null));
		Method manage = DSAWindow.class.getDeclaredMethod("manageDSA", BindProfile.class);
		manage.setAccessible(true);
		// Opens the server's own window; the tests then wait for a shell titled "<display name> -
		// <app name>".
		manage.invoke(w, newBp);
		return newBp;
	}

	/**
	 * Registers a handler for the licence dialog, chooses the popup menu item, and waits up to 15
	 * s for the dialog's text, pressing OK to close it.
	 */
	static String refusal(DSAWindow w, String menuItem) {
		String[] text = new String[1];
		TestEnv.whenShellOpens("Not Licensed", d -> {
			text[0] = texts(d);
			TestEnv.press(TestEnv.button(d, "OK"));
		});
		choose(popupItem(w, menuItem));
		waitFor(() -> text[0] != null, 15000);
		return text[0];
	}

	/**
	 * True only if the bind succeeds and the entry is found; any exception, such as a refused
	 * connection or a wrong password, gives false, so waitFor can poll while a server is still
	 * starting.
	 */
	static boolean holds(int port, String bindDn, String pw, String dn) {
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", port, bindDn, pw)) {
			return c.getEntry(dn) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void newDirectoryServerIsMadeStartedListedAndConnected() throws Exception {
		console(w -> {
			// Counted before the refusal; an unchanged count afterwards shows that the refused
			// action made no profile.
			int before = BriritixBindProfiles.getBindProfileList().getProfiles().size();
			assertTrue(refusal(w, "New Directory Server").contains("is not licensed"));
			assertEquals(before, BriritixBindProfiles.getBindProfileList().getProfiles().size());

			try {
				assertNull(DSASetupWizard.anyTemplatesPresent(TEMPLATES));
				assertNotNull(DSASetupWizard.anyTemplatesPresent(Arrays.asList("mhs-dsa-setup")));
				// No known server or session is passed, whereas the shadow test passes both.
				DSASetupWizard wizard = new DSASetupWizard(null, null, TEMPLATES);
				String[] mistake = new String[1];
				fillAndFinish(wizard, "newServer", mistake);
				// open blocks until Finish is pressed by the handler that fillAndFinish
				// registered.
				int clicked = new BriritixWizardDialog(w.shell, wizard).open();
				assertTrue(mistake[0], mistake[0].contains("The password and its confirmation differ"));
				BindProfile bp = listAndConnect(w, wizard, clicked);

				int port = bp.getBindProfileAddress().getPort();
				// Binds as the manager with the password set in fillAndFinish and reads the
				// manager's own entry.
				assertTrue(holds(port, bp.getBindDN().toString(), "pw-newServer", bp.getBindDN().toString()));
				assertTrue(new File(bp.getDsadir(), "dsa.pid").exists());
				assertTrue(tip(w, "newServer").startsWith("Scan successful"));
				assertTrue(tool(w, "Stop").getEnabled());
				String title = "newServer - " + org.eclipse.swt.widgets.Display.getAppName();
				waitFor(() -> shell(title) != null, 15000);

				// The profile was saved in the store: it is there after a reload from disk.
				BriritixBindProfiles.open(null);
				BindProfile saved = profile("newServer");
				assertEquals(bp.getKnownDsaDN(), saved.getKnownDsaDN());
				assertEquals(bp.getDsadir(), saved.getDsadir());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void shadowDirectoryServerCopiesTheSelectedServersData() throws Exception {
		console(w -> {
			// Selected before the refusal because the shadow action works on the selected server.
			selectRow(w, "shadowSrc");
			assertTrue(refusal(w, "Shadow Directory Server").contains("is not licensed"));
			try {
				// Behind the check: the wizard for a shadow of the selected server, on its open session.
				DN known = new DN(src.dsaDn);
				// Built on the source's open session, which makes the wizard create a shadow of
				// it.
				DSASetupWizard wizard = new DSASetupWizard(known, DSAContextManager.getExistingSession(known), TEMPLATES);
				String[] mistake = new String[1];
				fillAndFinish(wizard, "shadowServer", mistake);
				int clicked = new BriritixWizardDialog(w.shell, wizard).open();
				BindProfile bp = listAndConnect(w, wizard, clicked);
				int port = bp.getBindProfileAddress().getPort();
				String mgr = bp.getBindDN().toString();
				// Copying takes time, so this polls for up to 20 s until the source's marker entry
				// can be read on the new server.
				waitFor(() -> holds(port, mgr, "pw-shadowServer", "cn=marker," + src.context), 20000);
				// Both sides hold their agreement.
				try (LDAPConnection c = new LDAPConnection("127.0.0.1", src.port, src.managerDn, src.password)) {
					// Exactly one supplier agreement on the source that names the new server as
					// its peer.
					assertEquals(1, c.search("cn=configuration", com.unboundid.ldap.sdk.SearchScope.SUB,
							"(&(objectClass=briritixSupplierAgreement)(peerDSA=" + bp.getKnownDsaDN() + "))").getEntryCount());
				}
				try (LDAPConnection c = new LDAPConnection("127.0.0.1", port, mgr, "pw-shadowServer")) {
					// And exactly one consumer agreement on the new server that names the source.
					assertEquals(1, c.search("cn=configuration", com.unboundid.ldap.sdk.SearchScope.SUB,
							"(&(objectClass=briritixConsumerAgreement)(peerDSA=" + src.dsaDn + "))").getEntryCount());
				}
				waitFor(() -> shell("shadowServer - " + org.eclipse.swt.widgets.Display.getAppName()) != null, 15000);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
