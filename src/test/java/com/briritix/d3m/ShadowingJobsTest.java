/*
 * Exercises the console's shadowing agreement screens against two servers started once for the
 * class: sup as supplier, con as consumer. Setup adds both bind profiles to the shared profile
 * store. Each test builds an agreement through the wizard or through makeAgreement, drives the
 * windows with the widget helpers, and then reads the configuration entries on both servers over
 * fresh LDAP connections. After every test, closeWindows disposes child shells, drops contexts,
 * and deletes agreements, peers and shadowed entries, so no test sees another's agreement.
 */
package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.layout.FillLayout;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.D3MNonTaskUtil.D3MFunction;
import com.briritix.d3m.editors.ShadowingEditor;
import com.briritix.d3m.shadowing.AccumulatedShadowInfo;
import com.briritix.d3m.widgets.AgreementListComposite;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.widgets.ListBrowser;
import com.unboundid.ldap.sdk.Entry;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.swt.MultiApplication;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

/** The shadowing agreement jobs (J27, J44-J47, J22, J23) between two stand-in servers: sup supplies its naming context to con. */
public class ShadowingJobsTest {
	/**
	 * Started once for the class and reused by every test; closeWindows resets their shadowing
	 * state between tests.
	 */
	private static TestEnv.Server sup, con;
	private static BindProfile bpSup, bpCon;
	/**
	 * Records whether a profile store existed before the run, so tearDown deletes the store file
	 * only when this run created it.
	 */
	private static boolean hadStore;

	@BeforeClass
	public static void setUp() throws Exception {
		sup = TestEnv.newServer("shsup").start();
		con = TestEnv.newServer("shcon").start();
		hadStore = BriritixBindProfiles.storeExists();
		// Opens the shared profile list if nothing has yet, so addProfile below has a list to add
		// to.
		if (BriritixBindProfiles.getBindProfileList() == null) {
			BriritixBindProfiles.open(null);
		}
		bpSup = sup.profile();
		bpCon = con.profile();
		BriritixBindProfiles.getBindProfileList().addProfile(bpSup);
		BriritixBindProfiles.getBindProfileList().addProfile(bpCon);
		// Installed before any test opens a window through D3MNonTaskUtil.
		D3MNonTaskUtil.setMultiApp(new MultiApplication());
	}

	@AfterClass
	public static void tearDown() {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		// Guarded because setup may have failed before the list existed; the servers get the same
		// null checks.
		if (list != null) {
			list.removeBindProfile(bpSup);
			list.removeBindProfile(bpCon);
			if (!hadStore) {
				BriritixBindProfiles.getStoreFile().delete();
			}
		}
		if (sup != null) {
			sup.stop();
		}
		if (con != null) {
			con.stop();
		}
	}

	@After
	public void closeWindows() throws Exception {
		// Disposes only shells that have a parent, such as the dialogs and windows a test opened;
		// parentless shells are kept.
		for (Shell s : TestEnv.display().getShells()) {
			if (!s.isDisposed() && s.getParent() != null) {
				s.dispose();
			}
		}
		// Leaves the next test with no existing DSA context, so openWindow waits for a context of
		// its own.
		DSAContextManager.removeAllContexts();
		// Lets the dispose and close events run before the servers are cleaned.
		TestEnv.pump(100);
		for (TestEnv.Server s : new TestEnv.Server[] { sup, con }) {
			try (LDAPConnection c = ldap(s)) {
				for (String base : new String[] { "cn=agreements,cn=configuration", "cn=peers,cn=configuration" }) {
					// Attribute list "1.1" asks for DNs only. ONE scope removes the direct
					// children and keeps the two containers themselves.
					for (SearchResultEntry e : c.search(base, SearchScope.ONE, "(objectClass=*)", "1.1").getSearchEntries()) {
						c.delete(e.getDN());
					}
				}
			}
		}
		// the areas shadowed to the consumer
		for (String area : new String[] { sup.context, sup.dsaDn }) {
			try (LDAPConnection c = ldap(con)) {
				List<SearchResultEntry> l = new ArrayList<SearchResultEntry>(
						c.search(area, SearchScope.SUB, "(objectClass=*)", "1.1").getSearchEntries());
				// Sorts the longest DNs first so children are deleted before their parents, for
				// example ou=people,<dsaDn> before <dsaDn>.
				l.sort((a, b) -> b.getDN().length() - a.getDN().length());
				for (SearchResultEntry e : l) {
					c.delete(e.getDN());
				}
			} catch (com.unboundid.ldap.sdk.LDAPSearchException e) {
				// not served
			}
		}
	}

	// ---- helpers ----

	static LDAPConnection ldap(TestEnv.Server s) throws Exception {
		// Each helper opens its own manager connection and closes it with try-with-resources, so
		// it reads the server's state at that moment.
		return new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password);
	}

	/** The agreements (objectClass briritix<role>Agreement) a server holds, read over a fresh connection. */
	static List<SearchResultEntry> agreements(TestEnv.Server s, String role) throws Exception {
		try (LDAPConnection c = ldap(s)) {
			// For role "Supplier" the filter becomes (objectClass=briritixSupplierAgreement); "*"
			// returns all user attributes of each agreement.
			return c.search("cn=agreements,cn=configuration", SearchScope.ONE, "(objectClass=briritix" + role + "Agreement)", "*")
					.getSearchEntries();
		}
	}

	static SearchResultEntry peerEntry(TestEnv.Server s, String peerDn) throws Exception {
		try (LDAPConnection c = ldap(s)) {
			List<SearchResultEntry> l = c.search("cn=peers,cn=configuration", SearchScope.ONE, "(peerDSA=" + peerDn + ")", "*")
					.getSearchEntries();
			// Returns the first peer entry for that DSA, or null when the server holds none.
			return l.isEmpty() ? null : l.get(0);
		}
	}

	/** The visible control placed right after the label with this text. */
	static Control afterLabel(Composite c, String text) {
		// Takes the sibling right after the first visible label with this exact text, so a hidden
		// page's label with the same text is not picked.
		for (Label l : all(c, Label.class)) {
			if (text.equals(l.getText()) && l.isVisible()) {
				Control[] siblings = l.getParent().getChildren();
				return siblings[Arrays.asList(siblings).indexOf(l) + 1];
			}
		}
		throw new AssertionError("no label " + text);
	}

	/** Texts of the visible labels under c. */
	static List<String> visibleLabels(Composite c) {
		List<String> out = new ArrayList<String>();
		for (Label l : all(c, Label.class)) {
			if (l.isVisible()) {
				out.add(l.getText());
			}
		}
		return out;
	}

	static void select(Combo combo, String item) {
		// Looks the item up by text, so a missing item fails with the full item list. Selection is
		// then fired by hand, because Combo.select notifies no listener.
		int i = Arrays.asList(combo.getItems()).indexOf(item);
		assertTrue("no item " + item + " in " + Arrays.asList(combo.getItems()), i >= 0);
		combo.select(i);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** Opens the server window of the profile as Connect does (J5) and returns it. */
	static D3MAppWindow openWindow(BindProfile bp, D3MFunction fn, Object... args) {
		// Opens the window as Connect does, then waits up to 20 seconds for the context of the
		// profile's DSA to report an open window.
		D3MNonTaskUtil.manageDSA(bp, fn, args);
		TestEnv.waitUntil(() -> {
			DSAContext ctx = DSAContextManager.getExistingContext(bp.getKnownDsaDN());
			return ctx != null && ctx.isWindowOpen();
		}, 20000);
		TestEnv.pump(200);
		// Looks the context up again, because the wait's lambda keeps no value.
		return DSAContextManager.getExistingContext(bp.getKnownDsaDN()).openWindow(null);
	}

	static Button wizardButton(Shell wizard, String text) {
		Button b = TestEnv.button(wizard, text);
		// Fails naming the missing button instead of with a later NullPointerException.
		assertNotNull("no button " + text, b);
		return b;
	}

	static void next(Shell wizard) {
		Button b = wizardButton(wizard, "Next >");
		// A disabled Next means the page rejected its input, so the test fails here instead of
		// staying on the same page; the pump lets the page change.
		assertTrue("Next enabled", b.isEnabled());
		TestEnv.press(b);
		TestEnv.pump(300);
	}

	// ---- J27 ----

	@Test
	public void j27SupplierWizardWritesAgreementsAndPeersOnBothServers() throws Exception {
		D3MAppWindow w = openWindow(bpSup, null);
		final List<String> seen = new ArrayList<String>();
		final List<String> pages = new ArrayList<String>();
		// Registered before selectFunction opens the wizard. It records each page title and ends
		// by pressing Finish.
		TestEnv.whenShellOpens("Create Supplier Agreement", s -> {
			try {
				// The wizard shell's data is its WizardDialog, which gives the current page and
				// its title.
				org.eclipse.jface.wizard.WizardDialog dialog = (org.eclipse.jface.wizard.WizardDialog) s.getData();
				pages.add(dialog.getCurrentPage().getTitle());
				((Combo) afterLabel(s, "Naming context :")).setText(sup.context);
				next(s);
				pages.add(dialog.getCurrentPage().getTitle());
				select((Combo) afterLabel(s, "Directory server DN:"), con.dsaDn);
				// Waits for the wizard to check the chosen consumer before its warning labels are
				// read.
				TestEnv.pump(1500);
				// Such a label would mean the wizard plans to skip one of the two agreements.
				assertFalse(String.valueOf(visibleLabels(s)), visibleLabels(s).toString().contains("will not be created"));
				next(s);
				pages.add(dialog.getCurrentPage().getTitle());
				select((Combo) afterLabel(s, "Database:"), "main");
				next(s);
				pages.add(dialog.getCurrentPage().getTitle());
				// The authentication page keeps Next disabled until a mode is chosen.
				assertFalse("Next before a mode is chosen", wizardButton(s, "Next >").isEnabled());
				for (Button b : all(s, Button.class)) {
					if ((b.getStyle() & SWT.RADIO) != 0) {
						// a click on a radio button clears its siblings
						b.setSelection("Name and password".equals(b.getText()));
						// Each radio gets its new state and then a Selection event, so the page
						// sees Name and password chosen and the others cleared.
						b.notifyListeners(SWT.Selection, new Event());
					}
				}
				((Text) afterLabel(s, "Password")).setText("disp-secret");
				next(s);
				pages.add(dialog.getCurrentPage().getTitle());
				Button finish = wizardButton(s, "Finish");
				assertTrue(finish.isEnabled());
				TestEnv.press(finish);
				seen.add("finished");
			} catch (Throwable t) {
				seen.add("FAIL " + t);
				t.printStackTrace();
				s.close();
			}
		});
		w.selectFunction(D3MFunction.CREATE_SUPPLIER);
		TestEnv.waitUntil(() -> !seen.isEmpty(), 30000);
		assertEquals(Arrays.asList("finished"), seen);
		assertEquals(Arrays.asList("Specify the Naming Context", "Select Consumer", "Shadow database", "Peer authentication", "Summary"),
				pages);
		// The two agreements are checked only once each server holds one; the poll gives them up
		// to 10 seconds.
		TestEnv.waitUntil(() -> supplierCount() > 0 && consumerCount() > 0, 10000);
		SearchResultEntry s = agreements(sup, "Supplier").get(0);
		SearchResultEntry c = agreements(con, "Consumer").get(0);
		assertEquals(con.dsaDn, s.getAttributeValue("peerDSA"));
		assertEquals(sup.dsaDn, c.getAttributeValue("peerDSA"));
		assertEquals(sup.context, s.getAttributeValue("shadowPrefix"));
		assertEquals(sup.context, c.getAttributeValue("shadowPrefix"));
		// A shared agreement ID ties the supplier's entry to the consumer's.
		assertEquals(s.getAttributeValue("agreementID"), c.getAttributeValue("agreementID"));
		// The consumer agreement names the database chosen on the Shadow database page, "main".
		assertEquals("cn=main,cn=gdams,cn=configuration", c.getAttributeValue("subtreeReference"));
		// both peers get the DISP authentication chosen on the auth page (mode Simple, the password hex-encoded)
		String hex = "x" + String.format("%x", new java.math.BigInteger(1, "disp-secret".getBytes("UTF-8")));
		// The value reads mode;mode;secret;secret, with the same encoded password twice.
		assertEquals("Simple;Simple;" + hex + ";" + hex, peerEntry(sup, con.dsaDn).getAttributeValue("dispAuth"));
		assertEquals("Simple;Simple;" + hex + ";" + hex, peerEntry(con, sup.dsaDn).getAttributeValue("dispAuth"));
		// The consumer's peer entry carries the supplier's real address.
		assertEquals(sup.address(), peerEntry(con, sup.dsaDn).getAttributeValue("presentationAddress"));
	}


	// ---- fixture for the jobs that start from an existing agreement ----

	static void makeAgreement(String supplierKnowsConsumerAt) throws Exception {
		// An On change agreement over the supplier's naming context. The argument is only the
		// address at which the supplier's peer entry reaches the consumer, which j46 points at a
		// closed port.
		makeAgreement(supplierKnowsConsumerAt, sup.context, null);
	}

	/**
	 * Writes what the wizard's Finish writes (J27): peer entries on both servers with the same DISP authentication,
	 * then the consumer agreement (into the database "main") and the supplier agreement, ID 7 version 1, of the
	 * shadowed area; "On change" when updateInterval is null, else periodic (supplier initiated, window size 10);
	 * then waits until the consumer serves the area.
	 */
	static void makeAgreement(String supplierKnowsConsumerAt, String shadowed, Integer updateInterval) throws Exception {
		// Both peer entries below get this same pair of authentication settings.
		PeerAuthData disp = new PeerAuthData(PeerAuthMode.Simple, "disp-secret");
		PeerAuthData none = new PeerAuthData(PeerAuthMode.None, null);
		DN area = new DN(shadowed);
		// Consumer side first: its peer entry for the supplier, then its agreement, ID 7 version
		// 1, into the database "main".
		BriritixDirectorySession c = D3MNonTaskUtil.connectDSA(bpCon, false);
		c.getConfigManager().getPeerManager().create(new DN(sup.dsaDn), new PresentationAddress(sup.address()), none, disp);
		updateMode(c.getConfigManager().getShadowManager().create(new DN(sup.dsaDn), 7, 1, area, true,
				new DN("cn=main,cn=gdams,cn=configuration"), true), updateInterval);
		// Each session is unbound before the other opens; the supplier side is written second.
		c.unbind();
		BriritixDirectorySession s = D3MNonTaskUtil.connectDSA(bpSup, false);
		s.getConfigManager().getPeerManager().create(new DN(con.dsaDn), new PresentationAddress(supplierKnowsConsumerAt), none, disp);
		updateMode(s.getConfigManager().getShadowManager().create(new DN(con.dsaDn), 7, 1, area, true), updateInterval);
		s.unbind();
		// Polls the consumer's root DSE for up to 10 seconds until the shadowed area is among its
		// naming contexts; any error counts as not yet.
		TestEnv.waitUntil(() -> {
			try (LDAPConnection l = ldap(con)) {
				return Arrays.asList(l.getRootDSE().getNamingContextDNs()).contains(shadowed);
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		TestEnv.pump(500);
	}

	static void updateMode(com.briritix.dsapi.config.ShadowAgreement a, Integer updateInterval) throws Exception {
		// On change only when no interval is given. Otherwise the agreement is periodic, supplier
		// initiated, with window size 10; for example j45 passes 3600 and reads back
		// updateInterval "3600" and windowSize "10".
		a.setOnChange(updateInterval == null);
		if (updateInterval != null) {
			a.setSupplierInitiated(true);
			a.setWindowSize(10);
			a.setUpdateInterval(updateInterval);
		}
		// Nothing reaches the server until commit, which runs for both modes.
		a.commit();
	}

	/** The server window on its "Shadow Agreements" tab, as the user clicks it. */
	static ShadowingEditor shadowTab(D3MAppWindow w) {
		// Uses the window's first TabFolder and fires Selection as a click would, because
		// setSelection alone notifies no listener.
		TabFolder folder = all(w.shell, TabFolder.class).get(0);
		for (TabItem item : folder.getItems()) {
			if (item.getText().equals("Shadow Agreements")) {
				folder.setSelection(item);
				Event e = new Event();
				e.item = item;
				folder.notifyListeners(SWT.Selection, e);
				// The tab's control is the shadowing editor that the tests drive.
				return (ShadowingEditor) item.getControl();
			}
		}
		throw new AssertionError("no Shadow Agreements tab");
	}

	static void click(Tree tree, TreeItem item) {
		// Sets e.item as a real click's event carries it, then pumps so the editor can react.
		tree.setSelection(item);
		Event e = new Event();
		e.item = item;
		tree.notifyListeners(SWT.Selection, e);
		TestEnv.pump(50);
	}

	static List<String> texts(TreeItem[] items) {
		List<String> out = new ArrayList<String>();
		for (TreeItem i : items) {
			out.add(i.getText());
		}
		return out;
	}

	/** The first leaf (one agreement) under the root of that text prefix, selected. */
	static TreeItem selectLeaf(ShadowingEditor editor, String root) {
		Tree tree = all(editor, Tree.class).get(0);
		for (TreeItem r : tree.getItems()) {
			if (r.getText().startsWith(root)) {
				// Goes two levels down: root such as "Supplying (1)", then its first group (peer
				// DN or prefix), then that group's first agreement.
				TreeItem leaf = r.getItem(0).getItem(0);
				click(tree, leaf);
				return leaf;
			}
		}
		throw new AssertionError("no root " + root);
	}

	static TabFolder agreementTabs(ShadowingEditor editor) {
		for (TabFolder f : all(editor, TabFolder.class)) {
			// The visible folder whose first tab is Status is the selected agreement's, not the
			// window's outer folder.
			if (f.isVisible() && f.getItemCount() > 0 && f.getItem(0).getText().equals("Status")) {
				return f;
			}
		}
		throw new AssertionError("no agreement tabs");
	}

	/** Shows the named tab of the selected agreement and returns its page. */
	static Composite showTab(ShadowingEditor editor, String name) {
		TabFolder f = agreementTabs(editor);
		for (int i = 0; i < f.getItemCount(); i++) {
			if (f.getItem(i).getText().equals(name)) {
				// Selects by index and pumps before the page is returned to the caller.
				f.setSelection(i);
				TestEnv.pump(50);
				return (Composite) f.getItem(i).getControl();
			}
		}
		throw new AssertionError("no tab " + name);
	}

	static void toolItem(D3MAppWindow w, String text) {
		for (ToolBar bar : all(w.shell, ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				// Labels are compared trimmed. It waits up to 10 seconds for the item to be
				// enabled before firing Selection.
				if (item.getText().trim().equals(text)) {
					TestEnv.waitUntil(item::isEnabled, 10000);

					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	static Entry entry(TestEnv.Server s, String dn) {
		try (LDAPConnection c = ldap(s)) {
			// Returns null when the entry is absent or when any error occurs.
			return c.getEntry(dn);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- J27 rules: the wizard's own warnings ----

	@Test
	public void j27WizardWarnsOfAreaTheSupplierLacksAndOfItselfAsPeer() throws Exception {
		// Consumer side: this wizard asks for the supplier DN before the naming context.
		D3MAppWindow w = openWindow(bpCon, null);
		final List<String> seen = new ArrayList<String>();
		TestEnv.whenShellOpens("Create Consumer Agreement", s -> {
			try {
				select((Combo) afterLabel(s, "Directory server DN:"), sup.dsaDn);
				TestEnv.pump(1000);
				next(s);
				((Combo) afterLabel(s, "Naming context :")).setText("o=nowhere");
				TestEnv.pump(1200);
				// The visible labels are collected and the shell is closed without Finish, so
				// nothing is written.
				seen.addAll(visibleLabels(s));
			} catch (Throwable t) {
				seen.add("FAIL " + t);
			}
			s.close();
		});
		w.selectFunction(D3MFunction.CREATE_CONSUMER);
		TestEnv.waitUntil(() -> !seen.isEmpty(), 20000);
		assertTrue(seen.toString(), seen.contains("Supplier agreement will not be created because naming context does not exist on supplier."));
		TestEnv.pump(700);
		// The consumer window is closed before the supplier's opens.
		w.close(false);

		w = openWindow(bpSup, null);
		final List<String> seen2 = new ArrayList<String>();
		TestEnv.whenShellOpens("Create Supplier Agreement", s -> {
			try {
				((Combo) afterLabel(s, "Naming context :")).setText(sup.context);
				next(s);
				Combo peer = (Combo) afterLabel(s, "Directory server DN:");
				// The server's own DN is not in the list, so it is typed in instead.
				assertFalse("the server itself is not offered", Arrays.asList(peer.getItems()).contains(sup.dsaDn));
				peer.setText(sup.dsaDn);
				TestEnv.pump(300);
				// the address, as a user types it
				TestEnv.whenShellOpens("Add Network Address", d -> {
					((Text) afterLabel(d, "Host:")).setText("127.0.0.1");
					((Text) afterLabel(d, "Port:")).setText(String.valueOf(sup.port));
					TestEnv.press(TestEnv.button(d, "OK"));
				});
				TestEnv.press(TestEnv.button((Composite) afterLabel(s, "Presentation address:"), "Add..."));
				TestEnv.pump(1500);
				com.briritix.d3m.wizard.ShadowAgreementWizard wz = (com.briritix.d3m.wizard.ShadowAgreementWizard) ((org.eclipse.jface.wizard.WizardDialog) s.getData()).getCurrentPage().getWizard();
				seen2.addAll(visibleLabels(s));
			} catch (Throwable t) {
				seen2.add("FAIL " + t);
			}
			s.close();
		});
		w.selectFunction(D3MFunction.CREATE_SUPPLIER);
		TestEnv.waitUntil(() -> !seen2.isEmpty(), 20000);
		// the peer editor the wizard sets up with this server's DN refuses it
		assertTrue(seen2.toString(), seen2.contains("This is the server itself"));
		// Neither wizard finished, so neither server holds an agreement.
		assertEquals(0, consumerCount() + supplierCount());
	}

	// ---- J44 ----

	@Test
	public void j44BrowseAgreementsByPeerAndByPrefix() throws Exception {
		// The supplier knows the consumer at its real address.
		makeAgreement(con.address());
		D3MAppWindow w = openWindow(bpSup, null);
		ShadowingEditor editor = shadowTab(w);
		Tree tree = all(editor, Tree.class).get(0);
		// Root labels carry counts: sup supplies one agreement and consumes none.
		assertEquals(Arrays.asList("Supplying (1)", "Consuming (0)"), texts(tree.getItems()));
		TreeItem group = tree.getItem(0).getItem(0);
		// The group label is parsed as a DN and printed again before it is compared.
		assertEquals(con.dsaDn, new DN(group.getText()).toString());
		// A leaf reads "<agreement ID>, <prefix>".
		assertEquals("7, " + sup.context, group.getItem(0).getText());
		click(tree, group);
		// Clicking the group shows a list of its agreements; only the visible ListBrowser belongs
		// to it.
		ListBrowser<?> list = all(editor, ListBrowser.class).stream().filter(Control::isVisible).findFirst().get();
		assertEquals(1, list.getItemCount());
		selectLeaf(editor, "Supplying");
		assertFalse("an On change agreement opens unedited", editor.hasChanges());
		TabFolder tabs = agreementTabs(editor);
		assertEquals(Arrays.asList("Status", "General", "Update Mode"),
				Arrays.asList(tabs.getItem(0).getText(), tabs.getItem(1).getText(), tabs.getItem(2).getText()));
		assertEquals("1", ((Text) afterLabel(showTab(editor, "General"), "Agreement version")).getText());

		// By prefix, the group is the context and the leaf reads ID plus the consumer DN.
		select((Combo) afterLabel(editor, "View"), "By shadow prefix");
		assertEquals(sup.context, tree.getItem(0).getItem(0).getText());
		assertEquals("7, " + D3MUtil.convertDnToStr(new DN(con.dsaDn)), tree.getItem(0).getItem(0).getItem(0).getText());
		// the consuming view asked for is shown, though the server supplies more than it consumes
		w.selectFunction(D3MFunction.DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYPEERDSA);
		// The selection moves to the Consuming root even though it holds no agreement.
		assertEquals("Consuming (0)", tree.getSelection()[0].getText());
	}

	// ---- J45 ----

	@Test
	public void j45EditAgreementApplyRefreshAndCancel() throws Exception {
		// A periodic agreement with an interval of 3600.
		makeAgreement(con.address(), sup.context, 3600);
		D3MAppWindow w = openWindow(bpSup, null);
		ShadowingEditor editor = shadowTab(w);
		selectLeaf(editor, "Supplying");
		assertEquals("Periodic", ((Combo) afterLabel(showTab(editor, "Update Mode"), "Update mode")).getText());
		assertFalse("a periodic agreement opens unedited", editor.hasChanges());
		Button enable = TestEnv.button(showTab(editor, "General"), "Enable agreement");
		assertTrue(enable.getSelection());
		// Clearing Enable marks the editor as changed.
		TestEnv.press(enable);
		assertTrue(editor.hasChanges());
		TestEnv.press(TestEnv.button(editor, "Apply"));
		// Apply writes to the server; the poll waits for enabled FALSE, and the periodic settings
		// must be unchanged.
		TestEnv.waitUntil(() -> "FALSE".equals(attr(sup, "Supplier", "enabled")), 10000);
		SearchResultEntry a = agreements(sup, "Supplier").get(0);
		assertEquals("FALSE", a.getAttributeValue("onChange"));
		assertEquals("3600", a.getAttributeValue("updateInterval"));
		assertEquals("10", a.getAttributeValue("windowSize"));

		// After Refresh the leaf is selected again before the reread values are checked.
		toolItem(w, "Refresh");
		TestEnv.pump(1500);
		selectLeaf(editor, "Supplying");
		assertEquals("Periodic", ((Combo) afterLabel(showTab(editor, "Update Mode"), "Update mode")).getText());
		assertFalse(TestEnv.button(showTab(editor, "General"), "Enable agreement").getSelection());

		// Two edits and then Cancel: the editor must drop both and show the server's values, and
		// onChange on the server must stay FALSE.
		select((Combo) afterLabel(showTab(editor, "Update Mode"), "Update mode"), "On change");
		TestEnv.press(TestEnv.button(showTab(editor, "General"), "Enable agreement"));
		assertTrue(editor.hasChanges());
		TestEnv.press(TestEnv.button(editor, "Cancel"));
		TestEnv.pump(200);
		assertFalse(editor.hasChanges());
		assertEquals("Periodic", ((Combo) afterLabel(showTab(editor, "Update Mode"), "Update mode")).getText());
		assertFalse(TestEnv.button(showTab(editor, "General"), "Enable agreement").getSelection());
		assertEquals("FALSE", attr(sup, "Supplier", "onChange"));
	}

	// ---- J46 ----

	@Test
	public void j46ForceUpdateCopiesAreaWithWizardAuthentication() throws Exception {
		// the area holds the supplier's own DSA entry: after the first update the consumer holds an entry of that name
		makeAgreement(con.address(), sup.dsaDn, null);
		String people = "ou=people," + sup.dsaDn;
		try (LDAPConnection l = ldap(sup)) {
			// Added only on the supplier; the wait below passes once an update has copied it to
			// the consumer.
			l.add("dn: " + people, "objectClass: organizationalUnit", "ou: people");
		}
		D3MAppWindow w = openWindow(bpSup, null);
		ShadowingEditor editor = shadowTab(w);
		selectLeaf(editor, "Supplying");
		TestEnv.press(TestEnv.button(showTab(editor, "Status"), "Force update..."));
		TestEnv.waitUntil(() -> entry(con, people) != null, 15000);
		// Both sides record the success: the supplier's time is polled, and the consumer's is
		// checked once.
		TestEnv.waitUntil(() -> attr(sup, "Supplier", "lastSuccessTime") != null, 5000);
		assertNotNull(agreements(con, "Consumer").get(0).getAttributeValue("lastSuccessTime"));
		toolItem(w, "Refresh");
		TestEnv.pump(1500);
		selectLeaf(editor, "Supplying");
		// The Status labels start with a space.
		assertTrue(visibleLabels(showTab(editor, "Status")).toString(), visibleLabels(showTab(editor, "Status")).stream().anyMatch(t -> t.startsWith(" Last successfully updated at ")));

		// At a specific time, a total update: an entry the supplier does not hold goes from the consumer
		try (LDAPConnection l = ldap(sup)) {
			// Deleted on the supplier, so only a total update removes it from the consumer.
			l.delete(people);
		}
		Composite status = showTab(editor, "Status");
		Button now = TestEnv.button(status, "Now");
		// Now is cleared directly before At specific time and Total update are pressed.
		now.setSelection(false);
		TestEnv.press(TestEnv.button(status, "At specific time"));
		TestEnv.press(TestEnv.button(status, "Total update"));
		// Queued before Force update, which opens the time dialog.
		TestEnv.whenShellOpens("Choose update time", s -> {
			// The second DateTime is set 3 seconds ahead, capped at second 59; for example
			// 12:00:58 becomes 12:00:59.
			DateTime time = all(s, DateTime.class).get(1);
			time.setTime(time.getHours(), time.getMinutes(), time.getSeconds() + 3 > 59 ? 59 : time.getSeconds() + 3);
			time.notifyListeners(SWT.Selection, new Event());
			TestEnv.press(TestEnv.button(s, "OK"));
		});
		TestEnv.press(TestEnv.button(showTab(editor, "Status"), "Force update..."));
		TestEnv.waitUntil(() -> entry(con, people) == null, 15000);
		// The total update must finish with no error recorded.
		assertNull(attr(sup, "Supplier", "lastErrorString"));
	}

	@Test
	public void j46UnreachableConsumerShowsTheError() throws Exception {
		int closed;
		// Binds any free port and closes it at once, leaving a port that almost certainly has no
		// listener.
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		makeAgreement("ldap://127.0.0.1:" + closed);
		D3MAppWindow w = openWindow(bpSup, null);
		ShadowingEditor editor = shadowTab(w);
		selectLeaf(editor, "Supplying");
		TestEnv.press(TestEnv.button(showTab(editor, "Status"), "Force update..."));
		// The failed contact is stored on the supplier's agreement as lastErrorString.
		TestEnv.waitUntil(() -> attr(sup, "Supplier", "lastErrorString") != null, 15000);
		toolItem(w, "Refresh");
		TestEnv.pump(1500);
		selectLeaf(editor, "Supplying");
		assertTrue(visibleLabels(showTab(editor, "Status")).toString(), visibleLabels(showTab(editor, "Status")).stream().anyMatch(t -> t.startsWith(" Error was '")));
		// A failed update must record no success time.
		assertNull(agreements(sup, "Supplier").get(0).getAttributeValue("lastSuccessTime"));
	}

	// ---- J47 ----

	@Test
	public void j47RemoveAgreementOnPeerAndLocally() throws Exception {
		makeAgreement(con.address());
		D3MAppWindow w = openWindow(bpSup, null);
		ShadowingEditor editor = shadowTab(w);
		selectLeaf(editor, "Supplying");
		final List<String> asked = new ArrayList<String>();
		// Each nested handler is queued when the dialog before it opens, and before the button
		// that leads to the next one is pressed, so all three dialogs are answered in order.
		TestEnv.whenShellOpens("Confirm Delete", s -> {
			asked.add(s.getText());
			TestEnv.whenShellOpens("Delete agreement on peer", q -> {
				asked.add(q.getText());
				TestEnv.whenShellOpens("Delete agreement locally", q2 -> {
					asked.add(q2.getText());
					TestEnv.press(TestEnv.button(q2, "Yes"));
				});
				TestEnv.press(TestEnv.button(q, "Yes"));
			});
			TestEnv.press(wizardButton(s, "Delete"));
		});
		toolItem(w, "Remove");
		// The removal must clear the agreement on both servers.
		TestEnv.waitUntil(() -> supplierCount() == 0 && consumerCount() == 0, 15000);
		assertEquals(Arrays.asList("Confirm Delete", "Delete agreement on peer", "Delete agreement locally"), asked);
		TestEnv.pump(300);
		assertEquals("Supplying (0)", all(editor, Tree.class).get(0).getItem(0).getText());
	}

	// ---- J22 and J23 ----

	@Test
	public void j22OverviewRowsAndJ23DetailsGoToSupplier() throws Exception {
		makeAgreement(con.address());
		BriritixDirectorySession ds = D3MNonTaskUtil.connectDSA(bpSup, false);
		// Forces one update through the API rather than the window, so the consumer has a success
		// time before the overview is read.
		ds.getConfigManager().getShadowManager().getSupplier().get(0).forceUpdate(null, false);
		ds.unbind();
		TestEnv.waitUntil(() -> attr(con, "Consumer", "lastSuccessTime") != null, 15000);
		// A plain shell hosts the overview alone and is disposed in finally.
		Shell main = new Shell(TestEnv.display());
		main.setLayout(new FillLayout());
		main.setSize(1000, 400);
		try {
			AgreementListComposite overview = new AgreementListComposite(main, null);
			main.open();
			final List<String> logged = new ArrayList<String>();
			// Captures the texts of information-level log messages during the refresh; the
			// listener is removed in finally so later logging does not reach this list.
			com.briritix.logging.BriritixLogger.Listener l = (level, facility, text, msg, time, args, t) -> logged.add(text);
			com.briritix.logging.BriritixLogger.addListener(com.briritix.logging.BriritixLogRecord.MSGlevel.information, l);
			try {
				AccumulatedShadowInfo.refreshAgreementInfo();
			} finally {
				com.briritix.logging.BriritixLogger.removeListener(l);
			}
			String supplied = "Agreement \"" + sup.context + "\" supplied by \"" + sup.dsaDn + "\" to \"" + con.dsaDn + "\" was last updated at ";
			String consumed = "Agreement \"" + sup.context + "\" consumed by \"" + con.dsaDn + "\" from \"" + sup.dsaDn + "\" was last updated at ";
			assertTrue(logged.toString(), logged.stream().anyMatch(t -> t.startsWith(supplied)));
			assertTrue(logged.toString(), logged.stream().anyMatch(t -> t.startsWith(consumed)));
			overview.rebuildListAndUpdateListBrowser();
			TestEnv.pump(300);
			@SuppressWarnings("unchecked")
			ListBrowser<Object> rows = all(overview, ListBrowser.class).get(0);
			org.eclipse.swt.widgets.Table table = all(rows, org.eclipse.swt.widgets.Table.class).get(0);
			List<String> headings = new ArrayList<String>();
			for (org.eclipse.swt.widgets.TableColumn c : table.getColumns()) {
				headings.add(c.getText());
			}
			// The first column has an empty heading.
			assertEquals(Arrays.asList("", "Shadow Area", "From", "To", "Last Shadow Update", "Status"), headings);
			assertEquals(1, rows.getItemCount());
			org.eclipse.swt.widgets.TableItem row = table.getItem(0);
			assertEquals(sup.context, row.getText(1));
			assertEquals(sup.dsaDn, row.getText(2));
			assertEquals(con.dsaDn, row.getText(3));
			// The last-update column must hold a time, not be empty or read "Never updated".
			assertFalse(row.getText(4), row.getText(4).isEmpty() || row.getText(4).equals("Never updated"));
			assertFalse(row.getText(5), row.getText(5).isEmpty());

			// Expand and collapse through the list's menu
			rows.setSelected(rows.getItem(0));
			// The context menu may sit on the table or on the ListBrowser.
			Menu menu = table.getMenu() != null ? table.getMenu() : rows.getMenu();
			// Show is fired first so the menu can set its items' enabled state before they are
			// read.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem m : menu.getItems()) {
				if (m.getText().equals("Expand agreement")) {
					assertTrue(m.isEnabled());
					m.notifyListeners(SWT.Selection, new Event());
				}
			}
			TestEnv.pump(100);
			// Expanding turns the single agreement row into three rows.
			assertEquals(3, table.getItemCount());

			// Details of the agreement, then go to the supplier's agreement
			final List<String> tabs = new ArrayList<String>();
			TestEnv.whenShellOpens("Shadow Agreement Details", d -> {
				TabFolder f = all(d, TabFolder.class).get(0);
				for (TabItem t : f.getItems()) {
					tabs.add(t.getText());
				}
				// Opens the second tab, Supplier, and presses its Go to button.
				f.setSelection(1);
				TestEnv.press(TestEnv.button(d, "Go to Supplier agreement..."));
			});
			table.setSelection(0);
			// DefaultSelection, as a double-click sends, opens the details dialog for the selected
			// row.
			table.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals(Arrays.asList("Summary", "Supplier", "Consumer"), tabs);
			final DN supDn = new DN(sup.dsaDn);
			TestEnv.waitUntil(() -> {
				DSAContext ctx = DSAContextManager.getExistingContext(supDn);
				return ctx != null && ctx.isWindowOpen();
			}, 20000);
			TestEnv.pump(300);
			ShadowingEditor editor = null;
			D3MAppWindow w = DSAContextManager.getExistingContext(new DN(sup.dsaDn)).openWindow(null);
			TabFolder folder = all(w.shell, TabFolder.class).get(0);
			// Go to leaves the supplier window on Shadow Agreements with that agreement selected.
			assertEquals("Shadow Agreements", folder.getSelection()[0].getText());
			editor = (ShadowingEditor) folder.getSelection()[0].getControl();
			Tree tree = all(editor, Tree.class).get(0);
			assertEquals("7, " + D3MUtil.convertDnToStr(new DN(con.dsaDn)), tree.getSelection()[0].getText());
			assertTrue("Remove is enabled after Go to", ServerWindowJobsTest.toolItem(w, "Remove").isEnabled());
			assertEquals("1", ((Text) afterLabel(showTab(editor, "General"), "Agreement version")).getText());
		} finally {
			main.dispose();
		}
	}

	/** One attribute of the server's first agreement of that role; null when none. */
	private static String attr(TestEnv.Server s, String role, String name) {
		// Returns null when the server has no agreement of that role, because get(0) throws and
		// the exception is caught; the polls rely on this.
		try {
			return agreements(s, role).get(0).getAttributeValue(name);
		} catch (Exception e) {
			return null;
		}
	}

	private static int consumerCount() {
		// Reads 0 on any error, so polls keep waiting.
		try {
			return agreements(con, "Consumer").size();
		} catch (Exception e) {
			return 0;
		}
	}

	private static int supplierCount() {
		// Reads 0 on any error, so polls keep waiting.
		try {
			return agreements(sup, "Supplier").size();
		} catch (Exception e) {
			return 0;
		}
	}
}
