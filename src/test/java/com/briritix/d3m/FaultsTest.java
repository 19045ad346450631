/*
 * Drives the console's configuration editor, logging, widget factory and a dialog against a test
 * server that is started once for the class, checking one behaviour per test. Each test gets a
 * fresh 1000x700 shell. Afterwards, shells parented to it are disposed, then the shell itself, and
 * any session stored in ds is unbound. configPage opens the editor and fires the page tree's
 * selection by hand. afterLabel finds a control by the label placed just before it, so both depend
 * on the editor's child order. Tests that open a modal dialog register their
 * TestEnv.whenShellOpens callback before the call that blocks.
 */
package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.dialog.PwdPolicyHashSchemeComparatorsDialog;
import com.briritix.d3m.editors.ConfigurationEditor;
import com.briritix.d3m.shadowing.AccumulatedShadowInfo;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.SchemaObjects;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.logging.BriritixLogRecord.MSGlevel;
import com.briritix.logging.BriritixLogger;

/** The mended faults, each through the program's own page, composite, log path, dialog or widget factory. */
public class FaultsTest {
	private static TestEnv.Server server;
	private Shell shell;
	private BriritixDirectorySession ds;

	@BeforeClass
	public static void startServer() throws Exception {
		// If newServer or start throws, server stays null, which is why stopServer checks it.
		server = TestEnv.newServer("faults").start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Before
	public void openShell() {
		shell = new Shell(TestEnv.display());
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
	}

	@After
	public void closeShell() {
		for (Shell s : TestEnv.display().getShells()) {
			if (!s.isDisposed() && s != shell && s.getParent() == shell) {
				s.dispose();
			}
		}
		shell.dispose();
		if (ds != null) {
			ds.unbind();
		}
	}

	/** The server window's Configuration tab on a fresh session, showing the named page. */
	private ConfigurationEditor configPage(String page) throws Exception {
		// Kept in the field so that closeShell unbinds the session even when an assertion fails;
		// JUnit makes a new instance per test, so ds is null in tests that never call this.
		ds = D3MNonTaskUtil.connectDSA(server.profile(), false);
		ConfigurationEditor editor = new ConfigurationEditor(shell, DSAContextManager.getContext(ds, false));
		shell.open();
		TestEnv.pump(200); // GTK selects the first page when the tree first gets focus
		Tree tree = all(editor, Tree.class).get(0);
		for (TreeItem item : tree.getItems()) {
			if (item.getText().equals(page)) {
				// SWT's setSelection sends no event, so a Selection event carrying the item is
				// sent by hand for the editor to switch pages.
				tree.setSelection(item);
				Event e = new Event();
				e.item = item;
				tree.notifyListeners(SWT.Selection, e);
				TestEnv.pump(50);
				return editor;
			}
		}
		// Only top-level tree items are searched.
		throw new AssertionError("no page " + page);
	}


	/** The control placed right after the label with this text. */
	static Control afterLabel(Composite c, String text) {
		// The first label in traversal order whose text matches wins; its next sibling in the same
		// parent is returned, so a matching label that is the last child throws
		// ArrayIndexOutOfBoundsException.
		for (Label l : all(c, Label.class)) {
			if (text.equals(l.getText())) {
				Control[] siblings = l.getParent().getChildren();
				return siblings[Arrays.asList(siblings).indexOf(l) + 1];
			}
		}
		throw new AssertionError("no label " + text);
	}

	@Test
	public void zeroChangelogIntervalMarksPageInvalid() throws Exception {
		ConfigurationEditor editor = configPage("LDAP Changelog");
		// Turning change logging on gives a changed and still valid page, the baseline that the
		// zero lifetime must break.
		TestEnv.press(TestEnv.button(editor, "Change Logging"));
		assertTrue(editor.hasChanges() && editor.isValid());
		IntervalTxt lifetime = (IntervalTxt) afterLabel(editor, "Change Entry Lifetime");
		final boolean[] zeroed = new boolean[1];
		// Registered before pressing Edit... because the dialog is modal and the press returns
		// only once it closes.
		TestEnv.whenShellOpens("Edit Change Entry Lifetime", s -> {
			for (Spinner sp : all(s, Spinner.class)) {
				sp.setSelection(0);
			}
			zeroed[0] = true;
			TestEnv.press(TestEnv.button(s, "OK"));
		});
		TestEnv.press(TestEnv.button(lifetime, "Edit..."));
		// The flag proves the callback ran rather than the dialog never opening.
		assertTrue(zeroed[0]);
		assertEquals("Not specified", all(lifetime, Text.class).get(0).getText());
		assertFalse("a zero lifetime makes the page invalid", editor.isValid());
		assertFalse(TestEnv.button(editor, "Apply").isEnabled());
		assertTrue(TestEnv.button(editor, "Cancel").isEnabled());
	}

	@Test
	public void genericMappingStartsFromGenericDefaults() throws Exception {
		ConfigurationEditor editor = configPage("SASL");
		TabFolder tabs = null;
		for (TabFolder f : all(editor, TabFolder.class)) {
			if (f.getItemCount() == 3 && f.getItem(1).getText().equals("Generic Mapping")) {
				tabs = f;
			}
		}
		tabs.setSelection(1);
		Composite generic = (Composite) tabs.getItem(1).getControl();
		Combo rule = (Combo) afterLabel(generic, "Mapping rule");
		int single = Arrays.asList(rule.getItems()).indexOf(com.briritix.dsapigui.sasl.MAPPING_RULES.SINGLE_SEARCH.toString());
		rule.select(single);
		// As with the tree, select sends no event, so Selection is fired for the page to fill the
		// dependent fields from the chosen rule.
		rule.notifyListeners(SWT.Selection, new Event());
		Combo full = (Combo) afterLabel(generic, "Full match attribute");
		assertEquals(SchemaObjects.briritixSASLGenericFullMatchAttrImpl.getDefaultValue().toString(), full.getText());
		// The generic default must also differ from the GSSAPI default, or the previous check
		// would not tell the two apart.
		assertFalse(full.getText().equals(SchemaObjects.briritixSASLGSSAPIFullMatchAttrImpl.getDefaultValue().toString()));
	}

	@Test
	public void consumerLogLineNamesConsumerThenSupplier() throws Exception {
		// A local session that hides the field, so closeShell does not unbind it; it is unbound
		// right after the agreement is made.
		BriritixDirectorySession ds = D3MNonTaskUtil.connectDSA(server.profile(), false);
		DN supplier = new DN("cn=supplier,o=test");
		DN area = new DN(server.context);
		ds.getConfigManager().getShadowManager().create(supplier, 7, 1, area, true, null, false);
		ds.unbind();

		// Recorded so that a store file created only for this test is deleted in the finally
		// block.
		boolean hadStore = BriritixBindProfiles.storeExists();
		if (BriritixBindProfiles.getBindProfileList() == null) {
			BriritixBindProfiles.open(null);
		}
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		BindProfile bp = server.profile();
		list.addProfile(bp);
		final List<String[]> lines = new ArrayList<String[]>();
		BriritixLogger.Listener l = (level, facility, text, msg, time, args, t) -> {
			// Keeps only lines about this test's area; the asserts below expect args as area,
			// consumer DN, supplier DN, in that order.
			if (text.contains(" consumed by ") && args[0].equals(area.toString())) {
				lines.add(args);
			}
		};
		BriritixLogger.addListener(MSGlevel.information, l);
		try {
			AccumulatedShadowInfo.refreshAgreementInfo();
		} finally {
			BriritixLogger.removeListener(l);
			list.removeBindProfile(bp);
			if (!hadStore) {
				BriritixBindProfiles.getStoreFile().delete();
			}
		}
		assertEquals(1, lines.size());
		assertEquals(area.toString(), lines.get(0)[0]);
		assertEquals("consumer", server.dsaDn, lines.get(0)[1]);
		assertEquals("supplier", supplier.toString(), lines.get(0)[2]);
	}

	@Test
	public void spinnerKeepsMinimumAboveHundred() {
		// Built with a minimum of 200, the spinner must report 200 rather than a clamped value.
		assertEquals(200, Widgets.createSpinner(shell, "Range", 200, 500, 1, 300).getMinimum());
	}

	@Test
	public void readOnlyComparatorsDialogKeepsConfiguredOnOk() {
		List<String> configured = Arrays.asList("SSHA", "CRYPT");
		PwdPolicyHashSchemeComparatorsDialog d = new PwdPolicyHashSchemeComparatorsDialog(shell, configured,
				new ArrayList<String>());
		TestEnv.whenShellOpens("Password Policy Hash Scheme Comparators", s -> {
			List<String> shown = new ArrayList<String>();
			for (Button b : all(s, Button.class)) {
				if (configured.contains(b.getText())) {
					shown.add(b.getText());
				}
			}
			// The configured schemes appear as buttons in the given order, SSHA before CRYPT.
			assertEquals(configured, shown);
			TestEnv.press(TestEnv.button(s, "OK"));
		});
		assertEquals(Window.OK, d.open());
		// Pressing OK without changes returns the configured list as it was.
		assertEquals(configured, d.getPwdSchemeComparators());
	}
}
