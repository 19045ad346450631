/*
 * Opens a connected server's window, edits pages of its Configuration tab through the widgets,
 * applies, and reads the server's configuration entry over LDAP to check the stored attributes.
 * Most tests then reconnect and check that the page loads the same values back. One server is
 * shared by the class; the address test starts its own because it restarts that server on another
 * port. Controls are found by the text of the label or button just before them in their parent's
 * child order, so that order on each page is part of what the tests rely on. The last test checks
 * validation limits and that Cancel restores the server's values.
 */
package com.briritix.d3m;

import static com.briritix.d3m.ServerWindowJobsTest.apply;
import static com.briritix.d3m.ServerWindowJobsTest.dialogText;
import static com.briritix.d3m.ServerWindowJobsTest.inServerWindow;
import static com.briritix.d3m.ServerWindowJobsTest.page;
import static com.briritix.d3m.ServerWindowJobsTest.reconnect;
import static com.briritix.d3m.ServerWindowJobsTest.refresh;
import static com.briritix.d3m.ServerWindowJobsTest.serverEntry;
import static com.briritix.d3m.ServerWindowJobsTest.setInterval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.editors.ConfigurationEditor;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.ChainPolicy;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.widgets.PAEditor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

/** The Configuration tab's pages of a connected server's window (J33-J35, J40, J42, J43). */
public class ConfigPagesJobsTest {
	/**
	 * DN of the configuration entry read by the checks after each Apply.
	 */
	private static final String CONFIG = "cn=configuration";
	private static TestEnv.Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestEnv.newServer("cfg").start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The page now shown on the Configuration tab. */
	private static Composite shown(ConfigurationEditor ed) {
		// The first Tree in the editor lists the pages, and each tree item's data is that page's
		// Composite.
		Tree tree = TestEnv.all(ed, Tree.class).get(0);
		return (Composite) tree.getSelection()[0].getData();
	}

	/** The control right after the label with this text on the page (shown or on a hidden inner tab). */
	@SuppressWarnings("unchecked")
	private static <T extends Control> T after(Composite page, String label) {
		for (Control l : TestEnv.all(page, Control.class)) {
			// The first Label or Button whose text equals the given text exactly, leading spaces
			// included, wins; the label must not be the last child of its parent.
			if (l instanceof Label && label.equals(((Label) l).getText()) || l instanceof Button && label.equals(((Button) l).getText())) {
				Control[] k = l.getParent().getChildren();
				// The unchecked cast means a control of another type fails at the caller's
				// assignment, not here.
				return (T) k[Arrays.asList(k).indexOf(l) + 1];
			}
		}
		throw new AssertionError("no label " + label);
	}

	private static Button check(Composite page, String text) {
		return TestEnv.button(page, text);
	}

	/** Clicks a radio button: the one of its group that was on goes off first, as in a real click. */
	private static void radio(Composite page, String on, String off) {
		check(page, off).setSelection(false);
		TestEnv.press(check(page, on));
	}

	private static Integer seconds(IntervalTxt it) {
		// The IntervalTxt keeps its value in seconds as "value" data on its first Text.
		return (Integer) TestEnv.all(it, Text.class).get(0).getData("value");
	}

	private static void select(Combo c, int index) {
		c.select(index);
		// Combo.select sends no event, so Selection is sent by hand for the page to see the
		// change.
		c.notifyListeners(SWT.Selection, new Event());
	}

	private static String attr(TestEnv.Server s, String dn, String a) {
		try {
			Entry e = serverEntry(s, dn);
			// Returns null when the entry does not exist, which the changelog test uses to tell
			// whether the entry was made or deleted.
			return e == null ? null : e.getAttributeValue(a);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int freePort() {
		// Port 0 makes the system choose a free port; the socket is closed on return so the server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ---- J33

	@Test
	public void listeningAddressTakesEffectAtRestart() throws Exception {
		// A server of its own, because this test changes its listening port and restarts it.
		TestEnv.Server s = TestEnv.newServer("addr").start();
		int newPort = freePort();
		try {
			inServerWindow(s, w -> {
				ConfigurationEditor ed = page(w, "Address");
				PAEditor pa = TestEnv.all(shown(ed), PAEditor.class).get(0);
				Table t = TestEnv.all(pa, Table.class).get(0);
				// The first address row is selected, with a manual Selection event, so Edit...
				// opens it.
				t.setSelection(0);
				t.notifyListeners(SWT.Selection, new Event());
				TestEnv.whenShellOpens("Edit Network Address", d -> {
					// The second Text of the dialog is the port field.
					TestEnv.all(d, Text.class).get(1).setText(String.valueOf(newPort));
					TestEnv.press(TestEnv.button(d, "OK"));
				});
				TestEnv.press(TestEnv.button(pa, "Edit..."));
				// Column 2 of the address table shows the port.
				assertEquals(String.valueOf(newPort), t.getItem(0).getText(2));
				apply(ed);
				// The new address is stored at once, though the server keeps listening on the old
				// port until it restarts.
				assertEquals("ldap://127.0.0.1:" + newPort, attr(s, CONFIG, "presentationAddress"));
				refresh(w);
				assertEquals(String.valueOf(newPort), t.getItem(0).getText(2));
			});
			s.stop();
			s.start();
			try (LDAPConnection c = new LDAPConnection("127.0.0.1", newPort, s.managerDn, s.password)) {
				assertEquals("ldap://127.0.0.1:" + newPort, c.getEntry(CONFIG).getAttributeValue("presentationAddress"));
			}
			// A connection to the old port must now fail; only an LDAPException ends the test
			// well.
			try (LDAPConnection c = new LDAPConnection("127.0.0.1", s.port)) {
				fail("still listening on the old port");
			} catch (LDAPException expected) {
			}
		} finally {
			s.stop();
		}
	}

	// ---- J34

	@Test
	public void operationLimitsChainingAndControls() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "Operation");
			Composite p = shown(ed);
			// Apply stays disabled until something on the page is edited.
			assertFalse("nothing changed yet", TestEnv.button(ed, "Apply").isEnabled());
			((Text) after(p, " Size limit:")).setText("2500");
			((Text) after(p, " Look through limit:")).setText("25000");
			// setInterval takes seconds; 180 is stored as "180" in adminTimeLimit.
			setInterval(after(p, " Time limit:"), 180);
			((Text) after(p, " Minimum depth to start a search: ")).setText("2");
			// The combo is selected by the enum's ordinal, so its items must follow ChainPolicy's
			// order.
			select(after(p, " Protocols used for chaining:"), ChainPolicy.LDAP_ONLY.ordinal());
			TestEnv.press(check(p, "Disable server side sorting control"));
			setInterval(after(p, " Garbage collection interval:"), 45);
			setInterval(after(p, " Context timeout:"), 900);
			apply(ed);
			Entry e;
			try {
				e = serverEntry(server, CONFIG);
			} catch (Exception x) {
				throw new AssertionError(x);
			}
			assertEquals("2500", e.getAttributeValue("adminSizeLimit"));
			assertEquals("25000", e.getAttributeValue("adminLookThruLimit"));
			assertEquals("180", e.getAttributeValue("adminTimeLimit"));
			assertEquals("2", e.getAttributeValue("minSearchLevel"));
			assertEquals("LDAP_ONLY", e.getAttributeValue("chainPolicy"));
			assertEquals("TRUE", e.getAttributeValue("sortingDisabled"));
			assertEquals("45", e.getAttributeValue("pagedResultsGCInterval"));
			assertEquals("900", e.getAttributeValue("pagedResultsTimeout"));

			// paging off greys the intervals out
			TestEnv.press(check(p, "Disable paged results control"));
			// With paging disabled, the first button inside the Context timeout interval is
			// disabled.
			assertFalse(TestEnv.all(after(p, " Context timeout:"), Button.class).get(0).isEnabled());
			apply(ed);
			assertEquals("TRUE", attr(server, CONFIG, "pagingDisabled"));

			refresh(w);
			assertEquals("2500", ((Text) after(p, " Size limit:")).getText());
			// Reconnecting builds a new window, so the values checked below are read back from the
			// server.
			p = shown(page(reconnect(w), "Operation"));
			assertEquals("2500", ((Text) after(p, " Size limit:")).getText());
			assertEquals("25000", ((Text) after(p, " Look through limit:")).getText());
			assertEquals(Integer.valueOf(180), seconds(after(p, " Time limit:")));
			assertEquals("2", ((Text) after(p, " Minimum depth to start a search: ")).getText());
			assertEquals(ChainPolicy.LDAP_ONLY.userFriendlyStr(), ((Combo) after(p, " Protocols used for chaining:")).getText());
			assertTrue(check(p, "Disable server side sorting control").getSelection());
			assertTrue(check(p, "Disable paged results control").getSelection());
			assertEquals(Integer.valueOf(45), seconds(after(p, " Garbage collection interval:")));
			assertEquals(Integer.valueOf(900), seconds(after(p, " Context timeout:")));
		});
	}

	// ---- J35

	@Test
	public void superiorKnowledgeFromProfilesOrTyped() throws Exception {
		inServerWindow(server, w -> {
			// This list is the one the application uses and the page saves it, hence the cleanup
			// in finally.
			BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
			BindProfile sup = new BindProfile();
			try {
				sup.setDisplayName("superior-dsa");
				sup.setKnownDsaDN(new DN("cn=sup,o=test"));
				sup.setKnownDsaPA(new PresentationAddress("ldap://127.0.0.1:1389"));
				sup.setBindProfileAddress(new BindProfileAddress("ldap://127.0.0.1:1389"));
				bpl.addProfile(sup);

				ConfigurationEditor ed = page(w, "Superior Knowledge");
				Combo dsa = after(shown(ed), "Directory server DN:");

				// no reference yet: a typed DSA with an address is kept as a profile, then its DN retyped
				int port = freePort();
				// A DN typed with no profile behind it, then given an address through Add..., is
				// kept as a new profile under that DN.
				dsa.setText("cn=top7,o=test");
				TestEnv.whenShellOpens("Add Network Address", d -> {
					TestEnv.all(d, Text.class).get(0).setText("127.0.0.1");
					TestEnv.all(d, Text.class).get(1).setText(String.valueOf(port));
					TestEnv.press(TestEnv.button(d, "OK"));
				});
				TestEnv.press(TestEnv.button(TestEnv.all(shown(ed), PAEditor.class).get(0), "Add..."));
				assertNotNull(bpl.getProfile(new DN("cn=top7,o=test")));
				// Retyping the DN, first as "c", keeps the address given for top7, so Apply stores
				// cn=top8 with that port.
				dsa.setText("c");
				dsa.setText("cn=top8,o=test");
				apply(ed);
				assertEquals("cn=top8,o=test", attr(server, CONFIG, "superiorKnowledgeDN"));
				assertEquals("ldap://127.0.0.1:" + port, attr(server, CONFIG, "superiorKnowledgeAddress"));

				// Choosing an existing profile from the list takes both its DN and its address,
				// 1389.
				select(dsa, Arrays.asList(dsa.getItems()).indexOf("cn=sup,o=test"));
				apply(ed);
				assertEquals("cn=sup,o=test", attr(server, CONFIG, "superiorKnowledgeDN"));
				assertEquals("ldap://127.0.0.1:1389", attr(server, CONFIG, "superiorKnowledgeAddress"));

				// a DSA typed in (Enter keeps it in the bind profiles)
				dsa.setText("cn=typed,o=test");
				// DefaultSelection is the event Enter sends in a Combo.
				dsa.notifyListeners(SWT.DefaultSelection, new Event());
				assertNotNull(bpl.getProfile(new DN("cn=typed,o=test")));
				apply(ed);
				assertEquals("cn=typed,o=test", attr(server, CONFIG, "superiorKnowledgeDN"));
				// The typed DSA has no address of its own, so the address stored before stays.
				assertEquals("ldap://127.0.0.1:1389", attr(server, CONFIG, "superiorKnowledgeAddress"));

				ed = page(reconnect(w), "Superior Knowledge");
				assertEquals("cn=typed,o=test", ((Combo) after(shown(ed), "Directory server DN:")).getText());
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				// the store is saved by the page: leave it as it was
				for (BindProfile bp : bpl.getProfiles()) {
					// Removes the added profile, those whose display name is one of the three DNs
					// typed above, and the profile named after the class's server.
					if (bp == sup || bp.getDisplayName().matches("cn=(typed|top[78]),o=test") || "cfg".equals(bp.getDisplayName())) {
						bpl.removeBindProfile(bp);
					}
				}
				try {
					bpl.saveConfiguration();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
	}

	// ---- J40

	@Test
	public void shadowingPolicy() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "Shadowing");
			Composite p = shown(ed);
			TestEnv.press(check(p, "Keep associations open between 'on change' updates"));
			setInterval(after(p, "Min. interval between successful updates"), 90);
			setInterval(after(p, "Min. interval between retry of failed updates"), 600);
			setInterval(after(p, "Time to keep unnecessary changes in the database"), 7200);
			apply(ed);
			assertEquals("TRUE", attr(server, CONFIG, "shadowOnChangeOpen"));
			assertEquals("90", attr(server, CONFIG, "shadowRetryDelay"));
			assertEquals("600", attr(server, CONFIG, "shadowFailDelay"));
			assertEquals("7200", attr(server, CONFIG, "shadowPrunePeriod"));
			p = shown(page(reconnect(w), "Shadowing"));
			assertTrue(check(p, "Keep associations open between 'on change' updates").getSelection());
			assertEquals(Integer.valueOf(90), seconds(after(p, "Min. interval between successful updates")));
			assertEquals(Integer.valueOf(600), seconds(after(p, "Min. interval between retry of failed updates")));
			assertEquals(Integer.valueOf(7200), seconds(after(p, "Time to keep unnecessary changes in the database")));
		});
	}

	// ---- J42

	@Test
	public void changelogOnChangedOff() throws Exception {
		String dn = "cn=ldap changelog,cn=configuration";
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "LDAP Changelog");
			Composite p = shown(ed);
			// Before the change the changelog entry does not exist.
			assertNull(attr(server, dn, "cn"));
			TestEnv.press(check(p, "Change Logging"));
			apply(ed);
			assertNotNull("the changelog entry is made", attr(server, dn, "cn"));
			// Turning logging on writes the page's default lifetime and prune period, in seconds,
			// to the new entry.
			assertEquals(String.valueOf(seconds(after(p, "Change Entry Lifetime"))), attr(server, dn, "changeLogMaxEntryAge"));
			assertEquals(String.valueOf(seconds(after(p, "Prune Period"))), attr(server, dn, "changeLogPrunePeriod"));

			// 2 * 86400 = 172800 seconds, two days.
			setInterval(after(p, "Change Entry Lifetime"), 2 * 86400);
			setInterval(after(p, "Prune Period"), 1800);
			apply(ed);
			assertEquals("172800", attr(server, dn, "changeLogMaxEntryAge"));
			assertEquals("1800", attr(server, dn, "changeLogPrunePeriod"));

			ConfigurationEditor again = page(reconnect(w), "LDAP Changelog");
			p = shown(again);
			assertTrue(check(p, "Change Logging").getSelection());
			assertEquals(Integer.valueOf(172800), seconds(after(p, "Change Entry Lifetime")));
			TestEnv.press(check(p, "Change Logging"));
			apply(again);
			// Turning logging off deletes the whole entry, not only its values.
			assertNull("the changelog entry is deleted", attr(server, dn, "cn"));
		});
	}

	// ---- J43

	@Test
	public void snmpAgentXAndPublishedInformation() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "SNMP");
			Composite p = shown(ed);
			TestEnv.press(check(p, "Enable SNMP"));
			radio(p, "Internet protocol:", "Domain socket:");
			Combo proto = after(p, "Internet protocol:");
			select(proto, 1);
			Text host = after(p, " Host:");
			host.setText("127.0.0.1");
			Spinner port = after(p, " Port:");
			port.setSelection(1705);
			// Spinner.setSelection sends no event, so Selection is sent by hand.
			port.notifyListeners(SWT.Selection, new Event());
			TestEnv.press(check(p, "Operation counters"));
			TestEnv.press(check(p, "Association tracking"));
			apply(ed);
			Entry e;
			try {
				e = serverEntry(server, CONFIG);
			} catch (Exception x) {
				throw new AssertionError(x);
			}
			assertEquals("TRUE", e.getAttributeValue("snmp"));
			assertEquals("udp:127.0.0.1:1705", e.getAttributeValue("agentXSocket"));
			// monitorMode holds one value per checked box, in the order COUNTERS then ASSOCS.
			assertEquals(Arrays.asList("COUNTERS", "ASSOCS"), Arrays.asList(e.getAttributeValues("monitorMode")));

			ConfigurationEditor again = page(reconnect(w), "SNMP");
			p = shown(again);
			// A page loaded from the server starts with no changes, so loading itself marks
			// nothing as edited.
			assertFalse("the stored values open unedited", again.hasChanges());
			assertTrue(check(p, "Enable SNMP").getSelection());
			assertTrue(check(p, "Internet protocol:").getSelection());
			assertEquals("UDP", ((Combo) after(p, "Internet protocol:")).getText());
			assertEquals(1705, ((Spinner) after(p, " Port:")).getSelection());
			assertTrue(check(p, "Association tracking").getSelection());

			// over a domain socket, without association tracking
			radio(p, "Domain socket:", "Internet protocol:");
			((Text) after(p, "Domain socket:")).setText("/tmp/agentx-test");
			TestEnv.press(check(p, "Association tracking"));
			apply(again);
			assertEquals("/tmp/agentx-test", attr(server, CONFIG, "agentXSocket"));
			// With association tracking off, only COUNTERS is left.
			assertEquals("COUNTERS", attr(server, CONFIG, "monitorMode"));
		});
	}

	// ---- the rules the pages rest on

	@Test
	public void invalidValuesAreRefusedAndCancelRestores() throws Exception {
		inServerWindow(server, w -> {
			// Address: a port out of range is refused by the address dialog
			ConfigurationEditor ed = page(w, "Address");
			PAEditor pa = TestEnv.all(shown(ed), PAEditor.class).get(0);
			String[] msg = new String[1];
			TestEnv.whenShellOpens("Add Network Address", d -> {
				TestEnv.all(d, Text.class).get(0).setText("127.0.0.1");
				// 70000 is above the highest port, 65535.
				TestEnv.all(d, Text.class).get(1).setText("70000");
				// The dialog text and the OK state are joined into one string so both can be
				// checked after the dialog closes.
				msg[0] = dialogText(d) + (TestEnv.button(d, "OK").isEnabled() ? "OK enabled" : "");
				TestEnv.press(TestEnv.button(d, "Cancel"));
			});
			TestEnv.press(TestEnv.button(pa, "Add..."));
			assertTrue(msg[0], msg[0].contains("The port must be from 1 to 65535"));
			assertFalse(msg[0].contains("OK enabled"));

			// Address: no address at all makes the page invalid; Apply stays off, Cancel brings the server's back
			Table t = TestEnv.all(pa, Table.class).get(0);
			t.setSelection(0);
			t.notifyListeners(SWT.Selection, new Event());
			TestEnv.press(TestEnv.button(pa, "Remove"));
			// Removing the only address leaves the table empty, which makes the page invalid.
			assertEquals(0, t.getItemCount());
			assertFalse(ed.isValid());
			assertFalse(TestEnv.button(ed, "Apply").isEnabled());
			assertTrue(TestEnv.button(ed, "Cancel").isEnabled());
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			// Cancel reloads the server's address, so the row shows the original port again.
			assertEquals(String.valueOf(server.port), t.getItem(0).getText(2));
			assertTrue(ed.isValid());

			// Operation: a number field refuses letters and values past its range; Cancel restores an edit
			Composite p = shown(page(w, "Operation"));
			Text size = after(p, " Size limit:");
			String before = size.getText();
			// Letters and 99999999999, which is above the int maximum of 2147483647, are both
			// refused and leave the text unchanged.
			size.setText("12a");
			assertEquals(before, size.getText());
			size.setText("99999999999");
			assertEquals(before, size.getText());
			size.setText("5");
			assertTrue(TestEnv.button(ed, "Apply").isEnabled());
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			assertEquals(before, size.getText());
			assertFalse(TestEnv.button(ed, "Apply").isEnabled());
			// The server still has the old value, since the edit was cancelled before any Apply.
			assertEquals(before, attr(server, CONFIG, "adminSizeLimit"));

			// SNMP: the AgentX port stays within 1..65535
			p = shown(page(w, "SNMP"));
			Spinner port = after(p, " Port:");
			// The spinner clamps to its range: 70000 becomes 65535 and 0 becomes 1.
			port.setSelection(70000);
			assertEquals(65535, port.getSelection());
			port.setSelection(0);
			assertEquals(1, port.getSelection());
		});
	}
}
