/*
 * Edits the SASL, TLS and X.509 pages of the Configuration tab on three servers, one for the SASL
 * page and the TLS rules test, one for the TLS edits and one for the X.509 edits, so files written
 * by one test do not show up in another. Each test runs inServerWindow, which adds the server's
 * profile inside a running console, connects as Connect does and passes the server window to a
 * script; the finally block removes all contexts and the profile again. Pages are selected by
 * sending tree Selection events, widgets are set and their events sent as a user would, apply()
 * waits until the editor has no pending changes, and the results are read from cn=configuration
 * over a separate LDAP connection. reconnect() opens a new session to check what the page reads
 * back. Certificates come from the JDK keytool run as a subprocess or from Bouncy Castle, and
 * GTK's native file chooser is answered by a polling timer.
 */
package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.*;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.editors.ConfigurationEditor;
import com.briritix.d3m.editors.D3MEditor;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.briritix.d3m.widgets.SASLComposite;
import com.briritix.d3m.widgets.TLSAttributesComposite;
import com.briritix.d3m.widgets.TLSComposite;
import com.briritix.d3m.widgets.X509Composite;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.dsapigui.x509.CertificateFilesComposite;
import com.briritix.dsapigui.sasl.widgets.SASLMappingComposite;
import com.briritix.swt.widgets.ListBrowser;
import com.unboundid.ldap.sdk.Entry;

/** The SASL, TLS and X.509 pages of a connected server's Configuration tab (J36-J38). */
public class SecurityPagesJobsTest {
	/**
	 * The configuration entry's DN; the server information entry sits directly below it.
	 */
	static final String CONFIG = "cn=configuration";
	private static TestEnv.Server server, tls, x509;
	/**
	 * A temporary directory for the PEM, PKCS#12 and request files that tests make outside the
	 * servers' own folders.
	 */
	private static File files;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestEnv.newServer("sec").start();
		tls = TestEnv.newServer("tls").start();
		x509 = TestEnv.newServer("x509").start();
		files = Files.createTempDirectory("certs").toFile();
	}

	@AfterClass
	public static void stopServer() {
		for (TestEnv.Server s : new TestEnv.Server[] { server, tls, x509 }) {
			// A server whose creation failed in class setup is still null and is skipped.
			if (s != null) {
				s.stop();
			}
		}
	}

	// ---- helpers: the console, a server's window and its Configuration pages

	/** Runs the console, connects to s as Connect does and hands its server window to script; cleans up after. */
	static void inServerWindow(TestEnv.Server s, Consumer<D3MAppWindow> script) throws Exception {
		if (!BriritixBindProfiles.storeExists()) {
			// The store is opened only when it does not yet exist.
			BriritixBindProfiles.open(null);
		}
		BindProfile bp = s.profile();
		// Registers a handler that closes the shell opened with the "No Managed" title when the
		// console starts.
		TestEnv.whenShellOpens("No Managed", sh -> sh.close());
		TestEnv.runConsole(main -> {
			try {
				BriritixBindProfiles.getBindProfileList().addProfile(bp);
				// The profile is added inside the running console, so the list is redisplayed for
				// the main window to show it.
				main.redisplayBindProfiles();
				script.accept(connect(bp));
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				// Runs even when the script fails, so the next test starts without contexts and
				// without this profile.
				DSAContextManager.removeAllContexts();
				BriritixBindProfiles.getBindProfileList().removeBindProfile(bp);
			}
		});
	}

	/** Connects as the Connect button does and waits for the server window. */
	static D3MAppWindow connect(BindProfile bp) {
		// Starts the connection as the Connect button does; the window opens later, so it is
		// waited for below.
		D3MNonTaskUtil.manageDSA(bp, null);
		D3MAppWindow[] w = new D3MAppWindow[1];
		// Polls for up to 15 s; once the context's window is open, openWindow(null) returns that
		// window.
		TestEnv.waitUntil(() -> {
			DSAContext c = DSAContextManager.getExistingContext(bp.getKnownDsaDN());
			if (c != null && c.isWindowOpen()) {
				w[0] = c.openWindow(null);
			}
			return w[0] != null;
		}, 15000);
		// A short pump lets the new window finish laying out before the script uses it.
		TestEnv.pump(100);
		return w[0];
	}

	/** Drops the server's context (its window and session) and connects again: a new session. */
	static D3MAppWindow reconnect(D3MAppWindow w) {
		// The profile is found through the server's DN; removing its context closes the window and
		// its session before connect() builds new ones.
		BindProfile bp = D3MUtil.getProfile(w.getDSAContext().getDS().getDirectoryServerDN());
		DSAContextManager.removeContext(bp.getKnownDsaDN());
		return connect(bp);
	}

	/** Selects the Configuration tab's page as a click on its tree item does. */
	static ConfigurationEditor page(D3MAppWindow w, String name) {
		for (TabItem t : JobsKit.find(w.shell, TabFolder.class).getItems()) {
			// Only the Configuration tab is searched, and its control is the ConfigurationEditor
			// whose tree lists the pages by name.
			if (t.getText().equals("Configuration")) {
				ConfigurationEditor ed = (ConfigurationEditor) t.getControl();
				Tree tree = JobsKit.find(ed, Tree.class);
				for (TreeItem item : tree.getItems()) {
					if (item.getText().equals(name)) {
						// setSelection() sends no event, so Selection is sent by hand with item
						// set to the chosen page's tree item.
						tree.setSelection(item);
						Event e = new Event();
						e.item = item;
						tree.notifyListeners(SWT.Selection, e);
						TestEnv.pump(50);
						return ed;
					}
				}
			}
		}
		// Reached when no top-level tree item has this name.
		throw new AssertionError("no page " + name);
	}

	/** Presses Apply (which must be enabled) and waits until the change is written. */
	static void apply(D3MEditor<?> ed) {
		// Apply must be enabled, so a page that blocks the change fails here rather than timing
		// out.
		assertTrue("Apply enabled", TestEnv.button(ed, "Apply").isEnabled());
		TestEnv.press(TestEnv.button(ed, "Apply"));
		// The editor's pending changes clear once the write has finished; the wait is up to 10 s.
		TestEnv.waitUntil(() -> !ed.hasChanges(), 10000);
		TestEnv.pump(100);
	}

	/** Sets the interval through its "Edit..." dialog. */
	static void setInterval(Composite it, int seconds) {
		// The handler is registered before Edit... is pressed; it matches a shell whose title
		// starts with "Edit ".
		TestEnv.whenShellOpens("Edit ", sh -> {
			int rest = seconds;
			// Seconds are split over the spinners in their order, each spinner's unit read from
			// the label just before it; for example 90061 s with Days, Hours, Minutes and Seconds
			// spinners gives 1, 1, 1 and 1, since 90061 = 86400 + 3600 + 60 + 1.
			for (Spinner sp : all(sh, Spinner.class)) {
				Control[] k = sp.getParent().getChildren();
				String unit = ((Label) k[Arrays.asList(k).indexOf(sp) - 1]).getText();
				int size = unit.startsWith("Days") ? 86400 : unit.startsWith("Hours") ? 3600 : unit.startsWith("Minutes") ? 60 : 1;
				sp.setSelection(rest / size);
				rest %= size;
			}
			TestEnv.press(TestEnv.button(sh, "OK"));
		});
		TestEnv.press(TestEnv.button(it, "Edit..."));
	}

	/** The entry as the server holds it, read over a fresh LDAP connection. */
	static Entry serverEntry(TestEnv.Server s, String dn) {
		// A new connection bound as manager on each call, so the server's stored state is read and
		// not the console's; getEntry returns null when no entry has that DN.
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password)) {
			return c.getEntry(dn);
		} catch (LDAPException e) {
			throw new AssertionError(e);
		}
	}

	static void modifyOnServer(TestEnv.Server s, String dn, String attr, String value) {
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", s.port, s.managerDn, s.password)) {
			// REPLACE sets the attribute to this single value, dropping any values it had.
			c.modify(dn, new Modification(ModificationType.REPLACE, attr, value));
		} catch (LDAPException e) {
			throw new AssertionError(e);
		}
	}

	static String dialogText(Composite s) {
		// The texts of all of a dialog's labels, one per line, for checking a message.
		return all(s, Label.class).stream().map(Label::getText).collect(Collectors.joining("\n"));
	}

	// ---- widgets, files and certificates


	/** Chooses a combo item as a user does. */
	static void choose(Combo c, String item) {
		// indexOf gives -1 for an unknown item, and selecting -1 changes nothing, so the assertion
		// reports an item the combo lacks.
		c.select(c.indexOf(item));
		assertTrue(item, c.getSelectionIndex() >= 0);
		// select() sends no event, so Selection is sent as a user's choice would send it.
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** Sets a spinner as a user types into it, which a read-only spinner does not take. */
	static void spin(Spinner s, int v) {
		// A read-only spinner takes no typing, so using one here fails with a message.
		assertEquals("read-only spinner", 0, s.getStyle() & SWT.READ_ONLY);
		s.setSelection(v);
		// setSelection() sends no event, so Modify is sent for the page to see the new value.
		s.notifyListeners(SWT.Modify, new Event());
	}

	static String info(TestEnv.Server s, String attr) {
		// All values of the attribute in the server information entry, joined by spaces.
		return String.join(" ", serverEntry(s, "cn=server information," + CONFIG).getAttributeValues(attr));
	}

	/** Makes a PKCS#12 identity with a self-signed certificate with the JDK's keytool. */
	static File keytool(File p12, String alg, String dn, String pass) throws Exception {
		p12.getParentFile().mkdirs();
		// Makes a key pair with a self-signed certificate valid for 30 days under the alias id;
		// -ext bc:c marks it with basic constraints for a CA.
		run("-genkeypair", "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-alias", "id", "-keyalg", alg,
				"-dname", dn, "-validity", "30", "-ext", "bc:c");
		return p12;
	}

	/** A PEM file with the identity's certificate. */
	static File pem(String dn) throws Exception {
		// The file name is the DN's first value: "CN=Anchor CA,O=test" gives "Anchor CA.pem", kept
		// with its identity "Anchor CA.pem.p12" in the files directory.
		File pem = new File(files, dn.substring(3, dn.indexOf(',')) + ".pem");
		File p12 = keytool(new File(files, pem.getName() + ".p12"), "RSA", dn, "pem-pass");
		// -rfc exports the certificate as PEM text rather than DER bytes.
		run("-exportcert", "-rfc", "-keystore", p12.getPath(), "-storepass", "pem-pass", "-alias", "id", "-file", pem.getPath());
		return pem;
	}

	private static void run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(args));
		// The keytool of the JDK running the tests, found through java.home.
		cmd.add(0, new File(System.getProperty("java.home"), "bin/keytool").getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read before waitFor so a full output pipe cannot stall the process; it becomes
		// the assertion message when keytool exits with a non-zero code.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	/** Whether the passphrase in p12's .pphr file opens it. */
	static boolean opensWithPphr(File p12) {
		try (FileInputStream in = new FileInputStream(p12)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Loading fails with a wrong passphrase, which becomes an AssertionError; the result
			// is true when the store holds at least one entry.
			ks.load(in, D3MUtil.readPPHRFromFile(p12.getPath() + ".pphr").toCharArray());
			return ks.size() > 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** When the native file chooser opens, chooses f in it as a user does. */
	static void chooseFile(File f) {
		Display d = TestEnv.display();
		// The chooser is modal, so callers arm this timer before pressing the button that opens
		// it; it rechecks every 100 ms until the chooser is visible.
		d.timerExec(100, new Runnable() {
			public void run() {
				// Walks GTK's list of top-level windows for a visible one whose GObject type name
				// is GtkFileChooserDialog.
				long chooser = 0, list = GTK.gtk_window_list_toplevels();
				for (long l = list; l != 0; l = OS.g_list_next(l)) {
					long w = OS.g_list_data(l);
					if (GTK.gtk_widget_get_visible(w)
							&& Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false).equals("GtkFileChooserDialog")) {
						chooser = w;
					}
				}
				// The list returned by gtk_window_list_toplevels belongs to the caller and is
				// freed after each walk.
				OS.g_list_free(list);
				if (chooser == 0) {
					d.timerExec(100, this);
					return;
				}
				GTK3.gtk_file_chooser_set_uri(chooser, (f.toURI().toString().replace("file:/", "file:///") + "\0").getBytes());
				long w = chooser;
				// After 700 ms the chooser's default button is activated, which accepts the chosen
				// file.
				d.timerExec(700, () -> GTK3.gtk_window_activate_default(w));
			}
		});
	}

	/** The text field after the label. */
	static Text after(Composite c, String label) {
		for (Label l : all(c, Label.class)) {
			if (label.equals(l.getText())) {
				Control[] k = l.getParent().getChildren();
				// The text field is taken as the widget right after the first label with exactly
				// this text in its parent.
				return (Text) k[Arrays.asList(k).indexOf(l) + 1];
			}
		}
		throw new AssertionError(label);
	}

	static Button edit(Composite c, int i) {
		// Edit... buttons are counted in widget order, so 0 is the first one in the composite.
		return all(c, Button.class).stream().filter(b -> b.getText().equals("Edit...")).collect(Collectors.toList()).get(i);
	}

	static void check(Button b, boolean on) {
		// A press toggles the button, so it is pressed only when its state differs from the wanted
		// one.
		if (b.getSelection() != on) {
			TestEnv.press(b);
		}
	}

	// ---- J36

	@Test
	public void editSasl() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "SASL");
			SASLComposite sasl = JobsKit.find(ed, SASLComposite.class);
			// Read before the edit, to check that the mechanism enabled below is one the server
			// has installed.
			String installed = info(server, "saslInstalledMechanisms");
			// Edit...: enable the server's first installed mechanism
			String[] moved = new String[1];
			TestEnv.whenShellOpens("SASL Mechanisms", sh -> {
				@SuppressWarnings("unchecked")
				List<ListBrowser<String>> lists = (List<ListBrowser<String>>) (List<?>) all(sh, ListBrowser.class);
				// The second list holds the disabled mechanisms; its first one is moved to the
				// first list, the enabled ones.
				ListBrowser<String> disabled = lists.get(1);
				moved[0] = disabled.getItem(0);
				disabled.setSelected(moved[0]);
				Button enable = all(sh, Button.class).stream().filter(b -> String.valueOf(b.getToolTipText()).startsWith("Enable selected"))
						.findFirst().get();
				TestEnv.press(enable);
				assertEquals(moved[0], lists.get(0).getItem(0));
				TestEnv.press(TestEnv.button(sh, "OK"));
			});
			TestEnv.press(TestEnv.button(sasl, "Edit..."));
			// Waits until the dialog has closed and the moved mechanism has been recorded.
			TestEnv.waitUntil(() -> moved[0] != null && JobsKit.shell("SASL Mechanisms") == null, 5000);
			assertTrue(installed.contains(moved[0]));
			// Combos and spinners are taken by position: the first combo sets the anonymous flag,
			// the second the plain one, and the spinners the minimum and maximum SSF, as the
			// attributes checked after Apply show.
			List<Combo> combos = all(sasl, Combo.class);
			choose(combos.get(0), "Yes");
			choose(combos.get(1), "All connections");
			List<Spinner> ssf = all(sasl, Spinner.class);
			spin(ssf.get(0), 56);
			spin(ssf.get(1), 128);
			List<SASLMappingComposite> maps = all(sasl, SASLMappingComposite.class);
			// The first mapping composite is for generic mechanisms and the second for GSSAPI, per
			// the attributes checked below.
			Combo rule = all(maps.get(0), Combo.class).get(0);
			choose(rule, "Single search on the full userid");
			all(maps.get(0), Text.class).get(0).setText(server.context);
			all(maps.get(0), Combo.class).get(1).setText("uid");
			choose(all(maps.get(1), Combo.class).get(0), "Two searches (domain, then user)");
			all(maps.get(1), Text.class).get(1).setText("EXAMPLE.COM");
			// All of these edits are written by one Apply.
			apply(ed);
			Entry e = serverEntry(server, CONFIG);
			// The enabled mechanism is the only value of saslAvailableMechanisms.
			assertEquals(moved[0], e.getAttributeValue("saslAvailableMechanisms"));
			assertEquals("TRUE", e.getAttributeValue("briritixSASLAllowAnonymous"));
			assertEquals("TRUE", e.getAttributeValue("briritixSASLAllowPlain"));
			assertEquals("56", e.getAttributeValue("briritixSASLMinSSF"));
			assertEquals("128", e.getAttributeValue("briritixSASLMaxSSF"));
			// Each rule combo choice is written as the number asserted here.
			assertEquals("4", e.getAttributeValue("briritixSASLGenericRule"));
			assertEquals(server.context, e.getAttributeValue("briritixSASLGenericBase"));
			assertEquals("uid", e.getAttributeValue("briritixSASLGenericFullMatchAttr"));
			assertEquals("3", e.getAttributeValue("briritixSASLGSSAPIRule"));
			assertEquals("EXAMPLE.COM", e.getAttributeValue("briritixSASLGSSAPIRealm"));
			// a new session shows the server's values
			sasl = JobsKit.find(page(reconnect(w), "SASL"), SASLComposite.class);
			assertEquals(moved[0], all(sasl, Text.class).get(0).getText());
			assertEquals("uid", all(all(sasl, SASLMappingComposite.class).get(0), Combo.class).get(1).getText());
			assertEquals(56, all(sasl, Spinner.class).get(0).getSelection());
		});
	}

	/** A mapping field that does not parse keeps Apply disabled; a maximum SSF below the minimum is refused; Cancel restores. */
	@Test
	public void saslRules() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "SASL");
			SASLComposite sasl = JobsKit.find(ed, SASLComposite.class);
			// The minimum SSF the server holds, checked again after the refused Apply and after
			// Cancel.
			int min = all(sasl, Spinner.class).get(0).getSelection();
			Text base = all(all(sasl, SASLMappingComposite.class).get(0), Text.class).get(0);
			// A base that is not a DN puts an image on the composite's second tab and keeps Apply
			// disabled.
			base.setText("=no dn=");
			assertNotNull(JobsKit.find(sasl, TabFolder.class).getItem(1).getImage());
			assertFalse(TestEnv.button(ed, "Apply").isEnabled());
			// With the base empty again, the test expects Apply to be enabled.
			base.setText("");
			assertTrue(TestEnv.button(ed, "Apply").isEnabled());
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			// Cancel rebuilds the page's controls, so the composite is found again before it is
			// used.
			sasl = JobsKit.find(ed, SASLComposite.class);
			List<Spinner> ssf = all(sasl, Spinner.class);
			// A maximum of 100 below a minimum of 200 is refused by a dialog titled Apply, whose
			// text is recorded before OK closes it.
			spin(ssf.get(0), 200);
			spin(ssf.get(1), 100);
			String[] error = new String[1];
			TestEnv.whenShellOpens("Apply", sh -> {
				error[0] = dialogText(sh);
				TestEnv.press(TestEnv.button(sh, "OK"));
			});
			TestEnv.press(TestEnv.button(ed, "Apply"));
			TestEnv.waitUntil(() -> error[0] != null, 10000);
			assertTrue(error[0], error[0].contains("must not be below the minimum"));
			// The refused change leaves the server's minimum SSF as it was.
			assertEquals("" + min, serverEntry(server, CONFIG).getAttributeValue("briritixSASLMinSSF"));
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			sasl = JobsKit.find(ed, SASLComposite.class);
			assertEquals(min, all(sasl, Spinner.class).get(0).getSelection());
			assertFalse(ed.hasChanges());
		});
	}

	// ---- J37

	@Test
	public void editTls() throws Exception {
		// The identity is put in the server's x509 folder with its passphrase, for Pick... to find
		// and open it.
		keytool(new File(tls.dir, "x509/picked.p12"), "EC", "CN=picked,O=test", "pick-pass-1");
		File anchor = pem("CN=Anchor CA,O=test"), other = pem("CN=Other CA,O=test");
		inServerWindow(tls, w -> {
			ConfigurationEditor ed = page(w, "TLS");
			TLSComposite tc = JobsKit.find(ed, TLSComposite.class);
			ListBrowser<?> ids = JobsKit.field(tc, "identityBrowser");
			// identityBrowser lists the TLS identities; a fresh server has none.
			assertEquals(0, ids.getItemCount());
			// Create...: a self-signed RSA identity made now
			TestEnv.whenShellOpens("Create TLS Identity", sh -> TestEnv.press(TestEnv.button(sh, "Finish")));
			TestEnv.press(TestEnv.button(tc, "Create..."));
			assertEquals(1, ids.getItemCount());
			// Pick...: a PKCS#12 file, opened with its passphrase
			pick("pick-pass-1");
			TestEnv.press(TestEnv.button(tc, "Pick..."));
			assertEquals(2, ids.getItemCount());
			// View
			String[] shown = new String[1];
			TestEnv.whenShellOpens("Identity", sh -> {
				shown[0] = dialogText(sh) + all(sh, Text.class).stream().map(Text::getText).collect(Collectors.joining());
				sh.close();
			});
			// Row 1 is the picked identity, so View must show its subject.
			select(ids, 1);
			TestEnv.press(TestEnv.button(tc, "View"));
			assertTrue(shown[0], shown[0].contains("CN=picked"));
			// Attributes
			TLSAttributesComposite ac = JobsKit.find(tc, TLSAttributesComposite.class);
			// The first spinner is the session cache timeout and the second the verify depth, as
			// the attributes checked after Apply show.
			spin(all(ac, Spinner.class).get(0), 600);
			spin(all(ac, Spinner.class).get(1), 3);
			TestEnv.whenShellOpens("TLS Support Flags", sh -> {
				check(all(sh, Button.class).stream().filter(b -> b.getText().equals("Disable TLS 1.0")).findFirst().get(), true);
				TestEnv.press(TestEnv.button(sh, "OK"));
			});
			// The first Edit... opens the support flags and the second the cipher suites.
			TestEnv.press(edit(ac, 0));
			TestEnv.whenShellOpens("TLS Cipher Suites", sh -> {
				for (TableItem i : JobsKit.find(sh, Table.class).getItems()) {
					// Only the row for this suite stays checked; the number in parentheses is the
					// code written to the server.
					i.setChecked(i.getText().equals("TLS_AES_128_GCM_SHA256 (4865)"));
				}
				TestEnv.press(TestEnv.button(sh, "OK"));
			});
			TestEnv.press(edit(ac, 1));
			// The fifth text field summarizes how many suites are configured.
			assertEquals("1 Cipher Suites Configured", all(ac, Text.class).get(4).getText());
			// the identities' CA certificates leave the trust anchors as soon as they are not to be trusted
			List<CertificateFilesComposite> certs = all(tc, CertificateFilesComposite.class);
			Table anchorRows = JobsKit.find(certs.get(0), Table.class);
			assertTrue(anchorRows.getItemCount() > 0);
			// Choosing not to trust the identities' CA certificates empties the trust anchor table
			// at once.
			choose((Combo) JobsKit.field(tc, "trustIdCombo"), "NO");
			assertEquals(0, anchorRows.getItemCount());
			// client authentication, then trust anchors and other CA certificates from files
			choose((Combo) JobsKit.field(tc, "tlsVerifyClientCombo"), "optional");
			// Each chooser answer is armed before its Add... press opens the chooser.
			chooseFile(anchor);
			TestEnv.press(TestEnv.button(certs.get(0), "Add..."));
			chooseFile(other);
			TestEnv.press(TestEnv.button(certs.get(1), "Add..."));
			check(TestEnv.button(tc, "Enable \"EXTERNAL\" SASL mechanism"), true);
			after(tc, "LDAP server").setText("ldap.example.com");
			after(tc, "LDAP port").setText("1389");
			// With one set of values for X.509 and TLS, the LDAP host and CRL check are also
			// written to the strong authentication attributes, as checked below.
			check(TestEnv.button(tc, "Use same values for X.509 and TLS"), true);
			choose((Combo) JobsKit.field(tc, "checkCRLCombo"), "YES");
			apply(ed);
			File ssl = new File(tls.dir, "ssl");
			// The created RSA identity and the picked EC identity are installed in the ssl folder,
			// one file per key type, each with a .pphr passphrase file that opens it.
			assertTrue(opensWithPphr(new File(ssl, "rsa.p12")) && opensWithPphr(new File(ssl, "ecdsa.p12")));
			Entry e = serverEntry(tls, CONFIG);
			assertEquals("600", e.getAttributeValue("tlsSessionCacheTimeout"));
			assertEquals("3", e.getAttributeValue("tlsVerifyDepth"));
			assertEquals("4865", e.getAttributeValue("tlsConfiguredCipherSuites"));
			assertNotNull(e.getAttributeValue("tlsSupportFlags"));
			assertNotNull(e.getAttributeValue("tlsVerifyClient"));
			assertTrue(e.getAttributeValue("saslAvailableMechanisms").startsWith("EXTERNAL"));
			assertEquals("ldap.example.com", e.getAttributeValue("tlsLDAPhost"));
			assertEquals("1389", e.getAttributeValue("tlsLDAPport"));
			assertEquals("TRUE", e.getAttributeValue("tlsCheckCRLs"));
			assertEquals("ldap.example.com", e.getAttributeValue("dsaStrongAuthLDAPhost"));
			assertEquals("TRUE", e.getAttributeValue("dsaStrongAuthCheckCRLs"));
			String ta = e.getAttributeValue("tlsTrustAnchor"), oc = e.getAttributeValue("tlsOtherCertificates");
			// Certificate files are copied into the server's dsaCerts folder, and the attributes
			// hold their paths relative to the server directory.
			assertTrue(ta, ta.startsWith("dsaCerts") && new File(tls.dir, ta).isFile());
			assertTrue(oc, oc.startsWith("dsaCerts") && new File(tls.dir, oc).isFile());
			// a new session shows what was installed; Remove... and a dropped trust anchor are written on Apply
			w = reconnect(w);
			ed = page(w, "TLS");
			tc = JobsKit.find(ed, TLSComposite.class);
			ids = JobsKit.field(tc, "identityBrowser");
			assertEquals(2, ids.getItemCount());
			select(ids, 0);
			TestEnv.whenShellOpens("Confirm Remove", sh -> TestEnv.press(TestEnv.button(sh, "OK")));
			TestEnv.press(TestEnv.button(tc, "Remove..."));
			assertEquals(1, ids.getItemCount());
			Table anchors = JobsKit.find(all(tc, CertificateFilesComposite.class).get(0), Table.class);
			// setSelection() sends no event, so Selection is sent for Remove to act on the chosen
			// row.
			anchors.setSelection(anchors.getItemCount() - 1);
			anchors.notifyListeners(SWT.Selection, new Event());
			TestEnv.press(TestEnv.button(all(tc, CertificateFilesComposite.class).get(0), "Remove"));
			apply(ed);
			// After Apply, one identity file and one certificate file remain, and the trust anchor
			// attribute is gone.
			assertEquals(1, new File(tls.dir, "ssl").listFiles((d, n) -> n.endsWith(".p12")).length);
			assertEquals(1, new File(tls.dir, "dsaCerts").listFiles().length);
			assertNull(serverEntry(tls, CONFIG).getAttributeValue("tlsTrustAnchor"));
		});
	}

	/** A certificate for the key, issued by the CA (self-signed when caKey is null), valid from now for days. */
	static X509Certificate issue(PublicKey key, String subject, KeyPair ca, X509Certificate caCert, int days) throws Exception {
		// With no CA certificate, the issuer is the subject itself; ca must be given in every
		// case, since its private key signs the certificate.
		X500Principal issuer = caCert == null ? new X500Principal(subject) : caCert.getSubjectX500Principal();
		long now = System.currentTimeMillis();
		// The serial number is the current time in milliseconds; validity starts a minute ago so
		// the certificate is valid at once, and days * 86400000L is computed as a long because 30
		// days is 2,592,000,000 ms, above Integer.MAX_VALUE.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + days * 86400000L), new X500Principal(subject), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}

	static File writePem(String name, Object... objects) throws Exception {
		File f = new File(files, name);
		// Objects are written in order, so a certificate followed by its CA certificate gives a
		// file with the chain.
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(f))) {
			for (Object o : objects) {
				w.writeObject(o);
			}
		}
		return f;
	}

	/** Answers the Pick... dialog: the first identity of the folder, opened with this passphrase. */
	static void pick(String passphrase) {
		// The passphrase answer is registered first, since choosing a file in the selection dialog
		// leads to the passphrase dialog.
		TestEnv.whenShellOpens("PKCS#12 Passphrase", p -> {
			JobsKit.find(p, Text.class).setText(passphrase);
			TestEnv.press(TestEnv.button(p, "OK"));
		});
		Display d = TestEnv.display();
		// Polls every 50 ms until the selection dialog is visible and OK can be pressed.
		d.timerExec(50, new Runnable() {
			public void run() {
				Shell sh = JobsKit.shell("Select a PKCS#12 Identity");
				if (sh != null && sh.isVisible()) {
					// the list may select its first file itself when it takes the focus
					org.eclipse.swt.widgets.List l = JobsKit.find(sh, org.eclipse.swt.widgets.List.class);
					// The first file is selected and Selection sent only when nothing is selected
					// yet, so a selection the list made itself is kept.
					if (l.getSelectionIndex() < 0) {
						l.setSelection(0);
						l.notifyListeners(SWT.Selection, new Event());
					}
					if (TestEnv.button(sh, "OK").isEnabled()) {
						TestEnv.press(TestEnv.button(sh, "OK"));
						return;
					}
				}
				// Rescheduled while the dialog is not open yet or OK is still disabled.
				d.timerExec(50, this);
			}
		});
	}

	static void select(ListBrowser<?> b, int i) {
		@SuppressWarnings("unchecked")
		ListBrowser<Object> o = (ListBrowser<Object>) b;
		o.setSelected(o.getItem(i));
	}

	/** Set Defaults and Cancel; the server's cipher suites are offered by name and code; a server elsewhere is read-only. */
	@Test
	public void tlsRulesAndRemoteServer() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "TLS");
			TLSAttributesComposite ac = JobsKit.find(ed, TLSAttributesComposite.class);
			// The verify depth held before Set Defaults, for checking that Cancel restores it.
			int depth = all(ac, Spinner.class).get(1).getSelection();
			// Set Defaults sets a depth of 5 and the seed file seed.dat, disables itself and
			// leaves the editor with pending changes.
			TestEnv.press(TestEnv.button(ac, "Set Defaults"));
			assertEquals(5, all(ac, Spinner.class).get(1).getSelection());
			assertEquals("seed.dat", all(ac, Text.class).get(2).getText());
			assertFalse(TestEnv.button(ac, "Set Defaults").isEnabled());
			assertTrue(ed.hasChanges());
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			// Cancel rebuilds the controls, so the composite is found again.
			ac = JobsKit.find(ed, TLSAttributesComposite.class);
			assertEquals(depth, all(ac, Spinner.class).get(1).getSelection());
			assertFalse(ed.hasChanges());
			// The cipher suite summary's tooltip names the configured suites.
			assertTrue(all(ac, Text.class).get(4).getToolTipText().contains("TLS_AES_128_GCM_SHA256"));
			int[] rows = new int[1];
			TestEnv.whenShellOpens("TLS Cipher Suites", sh -> {
				for (TableItem i : JobsKit.find(sh, Table.class).getItems()) {
					// Each row shows a suite name with its numeric code in parentheses.
					assertTrue(i.getText(), i.getText().matches("TLS_\\w+ \\(\\d+\\)"));
					rows[0]++;
				}
				TestEnv.press(TestEnv.button(sh, "Cancel"));
			});
			TestEnv.press(edit(ac, 1));
			assertTrue(rows[0] > 0);
			String info = "cn=server information," + CONFIG;
			String dir = serverEntry(server, info).getAttributeValue("dsaDirectory");
			// Setting dsaDirectory to another path makes the page treat the server as not on this
			// machine; the finally block puts the old value back even when a check fails.
			modifyOnServer(server, info, "dsaDirectory", "/elsewhere/dsa");
			try {
				// A new session is needed for the page to read the changed directory.
				w = reconnect(w);
				TLSComposite tc = JobsKit.find(page(w, "TLS"), TLSComposite.class);
				assertTrue(dialogText(tc).contains("Not all attributes can be edited"));
				// With the server elsewhere, Create..., Pick... and Add... are disabled on both
				// the TLS and the X.509 pages.
				assertFalse(TestEnv.button(tc, "Create...").isEnabled() || TestEnv.button(tc, "Pick...").isEnabled());
				assertFalse(TestEnv.button(all(tc, CertificateFilesComposite.class).get(0), "Add...").isEnabled());
				X509Composite xc = JobsKit.find(page(w, "X.509"), X509Composite.class);
				assertFalse(TestEnv.button(xc, "Create...").isEnabled() || TestEnv.button(xc, "Pick...").isEnabled());
			} finally {
				modifyOnServer(server, info, "dsaDirectory", dir);
			}
		});
	}

	// ---- J38

	@Test
	public void editX509() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		// A 2048-bit RSA CA key pair whose self-signed certificate, valid for 30 days, issues the
		// server's certificates below.
		KeyPair ca = g.generateKeyPair();
		X509Certificate caCert = issue(ca.getPublic(), "CN=Issuing CA,O=test", ca, null, 30);
		File caPem = writePem("issuing-ca.pem", caCert), other = pem("CN=Cross CA,O=test");
		inServerWindow(x509, w -> {
			try {
				ConfigurationEditor ed = page(w, "X.509");
				X509Composite xc = JobsKit.find(ed, X509Composite.class);
				Text identity = JobsKit.field(xc, "identityText");
				assertEquals("<none>", identity.getText());
				// Create...: a certificate request, completed later with Resume...
				TestEnv.whenShellOpens("Create X.509 Identity", sh -> {
					TestEnv.press(all(sh, Button.class).stream().filter(b -> b.getText().startsWith("Create a certificate request")).findFirst().get());
					// The confirmation handler is registered inside the wizard's handler, so it is
					// armed before Finish opens it.
					TestEnv.whenShellOpens("Certificate Request Created", i -> TestEnv.press(TestEnv.button(i, "OK")));
					TestEnv.press(TestEnv.button(sh, "Finish"));
				});
				TestEnv.press(TestEnv.button(xc, "Create..."));
				File p10 = new File(x509.dir, "x509/dsaidentity.p10");
				// After a request is created, Resume... is enabled to complete it.
				assertTrue(TestEnv.button(xc, "Resume...").isEnabled());
				PKCS10CertificationRequest req;
				// The request is read back from its PEM file and its public key is certified by
				// the CA for 10 days; the issued file also holds the CA certificate.
				try (PEMParser r = new PEMParser(new FileReader(p10))) {
					req = (PKCS10CertificationRequest) r.readObject();
				}
				PublicKey key = new JcaPKCS10CertificationRequest(req).getPublicKey();
				File issued = writePem("issued.pem", issue(key, "CN=x509,O=test", ca, caCert, 10), caCert);
				TestEnv.whenShellOpens("Resume X.509 Identity Creation", sh -> {
					after(sh, "Issued certificate:").setText(issued.getPath());
					TestEnv.press(TestEnv.button(sh, "Finish"));
				});
				TestEnv.press(TestEnv.button(xc, "Resume..."));
				assertEquals("CN=x509,O=test", identity.getText());
				// Completing the identity deletes the request file.
				assertFalse(p10.exists());
				// Generate CSR... and Update... (a renewed certificate for the same key)
				File csr = new File(files, "renew.p10");
				TestEnv.whenShellOpens("Generate Certificate Signing Request", sh -> {
					after(sh, "Save to:").setText(csr.getPath());
					TestEnv.press(TestEnv.button(sh, "Finish"));
				});
				TestEnv.press(TestEnv.button(xc, "Generate CSR..."));
				// The saved request is PEM, whose header names a certificate request.
				assertTrue(new String(Files.readAllBytes(csr.toPath())).contains("CERTIFICATE REQUEST"));
				// A 20-day certificate for the same key; Update... takes it from the chooser armed
				// just before.
				X509Certificate renewed = issue(key, "CN=x509,O=test", ca, caCert, 20);
				chooseFile(writePem("renewed.pem", renewed));
				TestEnv.press(TestEnv.button(xc, "Update..."));
				// The identity reader's first certificate must now be the renewed one.
				assertEquals(renewed, ((PKCS12Reader) JobsKit.field(xc, "currentP12Reader")).getFirstCertificate().getX509Certificate());
				// trust anchor, other CA certificate, LDAP server
				List<CertificateFilesComposite> certs = all(xc, CertificateFilesComposite.class);
				chooseFile(caPem);
				TestEnv.press(TestEnv.button(certs.get(0), "Add..."));
				chooseFile(other);
				TestEnv.press(TestEnv.button(certs.get(1), "Add..."));
				after(xc, "LDAP server").setText("crl.example.com");
				apply(ed);
				File p12 = new File(x509.dir, "x509/d3m_x509identity.p12");
				// The installed identity opens with the passphrase in its .pphr file, and both
				// paths are written relative to the server directory.
				assertTrue(opensWithPphr(p12));
				Entry e = serverEntry(x509, CONFIG);
				assertEquals("x509/d3m_x509identity.p12", e.getAttributeValue("dsaStrongAuthP12file"));
				assertEquals("x509/d3m_x509identity.p12.pphr", e.getAttributeValue("dsaStrongAuthPPHRfile"));
				assertTrue(new File(x509.dir, e.getAttributeValue("dsaStrongAuthTrustAnchor")).isFile());
				assertTrue(new File(x509.dir, e.getAttributeValue("dsaStrongAuthCertificate")).isFile());
				assertEquals("crl.example.com", e.getAttributeValue("dsaStrongAuthLDAPhost"));
				// the server took up the identity; a new session shows it; Remove... disables strong authentication
				TestEnv.waitUntil(() -> serverEntry(x509, "cn=server information," + CONFIG).hasAttribute("strongAuthServerCertificate;binary"), 5000);
				w = reconnect(w);
				ed = page(w, "X.509");
				xc = JobsKit.find(ed, X509Composite.class);
				assertEquals("CN=x509,O=test", ((Text) JobsKit.field(xc, "identityText")).getText());
				TestEnv.whenShellOpens("Confirm Remove", sh -> TestEnv.press(TestEnv.button(sh, "OK")));
				TestEnv.press(TestEnv.button(xc, "Remove..."));
				apply(ed);
				// Removing the identity and applying clears the strong authentication identity
				// file attribute.
				assertNull(serverEntry(x509, CONFIG).getAttributeValue("dsaStrongAuthP12file"));
			} catch (RuntimeException | Error x) {
				// Assertion errors and runtime exceptions pass through unchanged; only checked
				// exceptions are wrapped, since the script cannot throw them.
				throw x;
			} catch (Exception x) {
				throw new AssertionError(x);
			}
		});
	}
}
