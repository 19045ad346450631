/*
 * Drives the Logging tab of a connected server window through its widgets and checks each result
 * by reading the log configuration XML back from a test server started once for the class.
 * addStream seeds a stream straight on the server, and onServer reads the configuration again
 * after each UI action. fill and contextMenu script the modal stream dialogs and the list's
 * context menu. Each dialog handler is registered with TestEnv.whenShellOpens before the action
 * that opens the dialog, because that dialog blocks until it is answered. All tests share one
 * server, so each works on its own stream names.
 */
package com.briritix.d3m;

import static com.briritix.d3m.DatabaseJobsTest.*;
import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.editors.D3MEditor;
import com.briritix.logconfig.XMLLogConfig;
import com.briritix.logconfig.stream.BaseLogStream;
import com.briritix.logconfig.stream.FileLogStream;
import com.unboundid.ldap.sdk.*;

/** The logging jobs (J32, J53-J56) on a connected server window's Logging tab, each on a new server. */
public class LoggingJobsTest {
	/**
	 * Shared by every test, so streams created by one test stay on the server for later tests.
	 */
	private static TestEnv.Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestEnv.newServer("log").start();
	}

	@AfterClass
	public static void stopServer() {
		// Null when newServer or start threw in startServer, in which case there is nothing to
		// stop.
		if (server != null) {
			server.stop();
		}
	}

	/** Adds an audit stream of this name (program dsa, 3 files kept) to the server's log configuration, as another session would. */
	private static void addStream(String name) throws Exception {
		// The whole configuration is read, extended in memory and written back as one XML value
		// with REPLACE, so existing streams survive only because they were read first.
		XMLLogConfig c = onServer();
		FileLogStream s = new FileLogStream(FileLogStream.FILE_STREAM_TYPES.AUDITS);
		s.setStreamName(name);
		s.setProgramName("dsa");
		s.setMaxFiles(3);
		c.addStream(s);
		try (LDAPConnection l = DatabaseJobsTest.ldap(server)) {
			l.modify("cn=log configuration,cn=configuration", new Modification(ModificationType.REPLACE, "logConfigXML", c.toXML()));
		}
	}

	/** The server's log configuration, read over a fresh connection. */
	private static XMLLogConfig onServer() {
		// Reads the entry again on each call, so it shows what the server holds now rather than
		// what the editor has cached.
		return XMLLogConfig.fromXML(entry(server, "cn=log configuration,cn=configuration").getAttributeValue("logConfigXML"));
	}

	/** Fills the stream dialog (titled title) and presses OK; returns OK's state and the dialog's text before the name was given. */
	private static String[] fill(String title, String name, String program, String subType, String level) {
		// A one-element array lets the handler, which runs later when the dialog opens, hand its
		// observation back; it stays null if the dialog never opens.
		String[] empty = new String[1];
		TestEnv.whenShellOpens(title, s -> {
			Button ok = TestEnv.button(s, "OK");
			// Captured before any field is filled, so it records the untouched dialog: OK's
			// enabled flag, a space, then its labels, e.g. "false … Enter a stream name.".
			empty[0] = ok.isEnabled() + " " + labels(s);
			// Depends on widget order: the first Text is the stream name and the second is the
			// program.
			Text[] t = all(s, Text.class).toArray(new Text[0]);
			t[0].setText(name);
			t[1].setText(program);
			java.util.List<Combo> c = all(s, Combo.class);
			// The subtype is the second Combo; null leaves it untouched, as the similar-stream
			// test does, where the subtype comes from the source stream.
			if (subType != null) {
				choose(c.get(1), subType);
			}
			// The level Combo is taken as the last one, however many the dialog has.
			choose(c.get(c.size() - 1), level);
			TestEnv.press(ok);
		});
		// Returned at once, before the dialog opens; callers read empty[0] only after the action
		// that opens the dialog has run.
		return empty;
	}

	/** Chooses the item of the stream list's context menu. */
	private static void contextMenu(D3MEditor<?> ed, String text) {
		Menu m = DatabaseJobsTest.list(ed).getMenu();
		// Fires Show first so that listeners which run when the menu appears can update the items
		// before their enabled state is asserted.
		m.notifyListeners(SWT.Show, new Event());
		for (MenuItem i : m.getItems()) {
			// Compares the full text, mnemonic ampersand included, e.g. "&Rename Stream".
			if (i.getText().equals(text)) {
				assertTrue(i.isEnabled());
				i.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	// ---- J32 (and the log-configuration stand-in: a stream created is on the server; an existing name asks first)

	@Test
	public void createLogStream() throws Exception {
		// the server's default audit stream, which new audit streams start from
		try (LDAPConnection c = DatabaseJobsTest.ldap(server)) {
			// Sets a single default audit stream with known directory, file count and level
			// (audit, 9, ERROR), so the new stream's inherited values can be checked.
			c.modify("cn=log configuration,cn=configuration", new Modification(ModificationType.REPLACE, "defaultStreamsXML",
					"<logConfig><stream type=\"FILE\" name=\"d\" level=\"ERROR\" subType=\"AUDITS\" directory=\"audit\" maxFiles=\"9\"/></logConfig>"));
		}
		// Counted before any UI action, so the final check shows that the Yes round replaced the
		// stream instead of adding another.
		int before = onServer().getLogStreamList().size();
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Logging");
			// DEBUG is chosen here, yet the assertions below expect ERROR, the level of the
			// default audit stream.
			String[] empty = fill("New Log Stream", "trace", "dsa", "AUDITS", "DEBUG");
			DatabaseJobsTest.create(w, "Log Stream");
			// Rows read "name (program)", so this waits for the stream to be listed.
			TestEnv.waitUntil(() -> rows(ed).contains("trace (dsa)"), 10000);
			assertTrue(empty[0], empty[0].startsWith("false ") && empty[0].contains("Enter a stream name."));
			FileLogStream s = (FileLogStream) onServer().getStream("trace", "dsa");
			assertEquals(FileLogStream.FILE_STREAM_TYPES.AUDITS, s.getFileStreamSubType());
			assertEquals(9, s.getMaxFiles());
			assertEquals("audit", s.getDirectory());
			assertEquals(BaseLogStream.LEVELTYPES.ERROR, s.getLevel());

			// the same name and program again: asked first; No keeps the stream, Yes replaces it
			String[] asked = new String[2];
			// Round 0 answers No and expects the subtype to stay AUDITS; round 1 answers Yes and
			// expects EVENTS from that round's fill.
			for (int i = 0; i < 2; i++) {
				// An effectively final copy of the loop index for use inside the lambda.
				final int k = i;
				fill("New Log Stream", "trace", "dsa", "EVENTS", "DEBUG");
				TestEnv.whenShellOpens("Stream exists", q -> {
					asked[k] = labels(q);
					TestEnv.press(TestEnv.button(q, k == 0 ? "No" : "Yes"));
				});
				DatabaseJobsTest.create(w, "Log Stream");
				// asked[k] is set only when the confirmation shell appears, so this wait also
				// proves that the question was asked.
				TestEnv.waitUntil(() -> asked[k] != null, 10000);
				// Keeps events running so the create step that follows the answer can finish
				// before the server is read.
				TestEnv.pump(300);
				assertEquals(k == 0 ? FileLogStream.FILE_STREAM_TYPES.AUDITS : FileLogStream.FILE_STREAM_TYPES.EVENTS,
						((FileLogStream) onServer().getStream("trace", "dsa")).getFileStreamSubType());
			}
			assertTrue(asked[0], asked[0].contains("Log Stream \"trace\" for given program already exists."));
			assertEquals(before + 1, onServer().getLogStreamList().size());
		}, server);
	}

	// ---- J53

	@Test
	public void editLogStream() throws Exception {
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Logging");
			// This test creates no stream; it expects "events (dsa)" to be listed already at level
			// WARNING, as the Cancel check shows.
			selectRow(ed, "events (dsa)");
			Combo level = (Combo) after(ed, "Level:");
			// Cancel restores the stream's settings
			choose(level, "DEBUG");
			// Setting a Combo from code does not fire Modify, so the event is sent by hand to make
			// the editor record the change.
			level.notifyListeners(SWT.Modify, new Event());
			assertTrue(ed.hasChanges());
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			assertFalse(ed.hasChanges());
			assertEquals("WARNING", ((Combo) after(ed, "Level:")).getText());

			// Selected again after Cancel, before the edit that is applied.
			selectRow(ed, "events (dsa)");
			level = (Combo) after(ed, "Level:");
			choose(level, "DEBUG");
			level.notifyListeners(SWT.Modify, new Event());
			Spinner files = (Spinner) after(ed, "Files kept:");
			// A Spinner set from code also needs a manual Modify event.
			files.setSelection(7);
			files.notifyListeners(SWT.Modify, new Event());
			// The per-facility level for ldap sits after the label "ldap:" and is read back with
			// getFacilityLevel("ldap").
			Combo ldap = (Combo) after(ed, "ldap:");
			choose(ldap, "INFORMATION");
			ldap.notifyListeners(SWT.Modify, new Event());
			DatabaseJobsTest.apply(ed);
			FileLogStream s = (FileLogStream) onServer().getStream("events", "dsa");
			assertEquals(BaseLogStream.LEVELTYPES.DEBUG, s.getLevel());
			assertEquals(7, s.getMaxFiles());
			assertEquals(BaseLogStream.LEVELTYPES.INFORMATION, s.getFacilityLevel("ldap"));

			// read back after a reconnect
			DSAContextManager.removeContext(w.getDSAContext().getDS().getDirectoryServerDN());
			D3MAppWindow w2 = connect(D3MUtil.getProfile(w.getDSAContext().getDS().getDirectoryServerDN()));
			D3MEditor<?> ed2 = tab(w2, "Logging");
			selectRow(ed2, "events (dsa)");
			assertEquals("DEBUG", ((Combo) after(ed2, "Level:")).getText());
			assertEquals(7, ((Spinner) after(ed2, "Files kept:")).getSelection());
			assertEquals("INFORMATION", ((Combo) after(ed2, "ldap:")).getText());
		}, server);
	}

	// ---- J54

	@Test
	public void renameLogStream() throws Exception {
		// Seeded with 3 files kept, so that count surviving the rename shows the stream was
		// renamed and not recreated.
		addStream("r1");
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Logging");
			selectRow(ed, "r1 (dsa)");
			String[] empty = new String[1];
			TestEnv.whenShellOpens("Rename Log Stream", s -> {
				Text name = all(s, Text.class).get(0);
				// A single space must count as empty: OK is expected to be disabled and the
				// empty-name message to be shown.
				name.setText(" ");
				empty[0] = TestEnv.button(s, "OK").isEnabled() + " " + labels(s);
				name.setText("security");
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			// Opens the modal rename dialog, so the handler above has to be registered first.
			contextMenu(ed, "&Rename Stream");
			assertTrue(empty[0], empty[0].startsWith("false ") && empty[0].contains("The stream name must not be empty."));
			assertTrue(rows(ed).contains("security (dsa)"));
			// The rename is only pending in the editor; the server keeps r1 until apply.
			assertTrue(ed.hasChanges());
			DatabaseJobsTest.apply(ed);
			assertEquals(3, ((FileLogStream) onServer().getStream("security", "dsa")).getMaxFiles());
			// After apply the old name is gone, not kept beside the new one.
			assertNull(onServer().getStream("r1", "dsa"));
		}, server);
	}

	// ---- J55

	@Test
	public void createSimilarLogStream() throws Exception {
		addStream("s1");
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Logging");
			selectRow(ed, "s1 (dsa)");
			// Empty program and null subtype: the copy is expected to keep s1's subtype and file
			// count with no program, so its row is plain "s2" and the stream is looked up with a
			// null program.
			fill("Create Similar Log Stream", "s2", "", null, "ERROR");
			contextMenu(ed, "&Create Similar Stream");
			assertTrue(rows(ed).contains("s2"));
			DatabaseJobsTest.apply(ed);
			FileLogStream s = (FileLogStream) onServer().getStream("s2", null);
			assertEquals(FileLogStream.FILE_STREAM_TYPES.AUDITS, s.getFileStreamSubType());
			assertEquals(3, s.getMaxFiles());
			assertEquals(BaseLogStream.LEVELTYPES.ERROR, s.getLevel());
			// The file name follows the new stream's name, not s1's.
			assertEquals("s2.audit", new java.io.File(s.getFileName()).getName());
			// Creating a similar stream leaves the source in place.
			assertTrue(onServer().streamExists("s1", "dsa"));
		}, server);
	}

	// ---- J56

	@Test
	public void deleteLogStream() throws Exception {
		addStream("d1");
		int before = onServer().getLogStreamList().size();
		inWindow(w -> {
			D3MEditor<?> ed = tab(w, "Logging");
			selectRow(ed, "d1 (dsa)");
			// The returned message is the confirmation text, which names the stream together with
			// its program.
			String msg = DatabaseJobsTest.remove(w);
			assertTrue(msg, msg.contains("delete Log Stream \"d1 (dsa)\"?"));
			TestEnv.waitUntil(() -> !rows(ed).contains("d1 (dsa)"), 10000);
			// before counts the server's streams, so this also expects the list to show every
			// stream the server holds.
			assertEquals(before - 1, rows(ed).size());
			assertNull(onServer().getStream("d1", "dsa"));
			assertEquals(before - 1, onServer().getLogStreamList().size());
		}, server);
	}
}
