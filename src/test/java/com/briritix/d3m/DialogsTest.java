/*
 * Drives the console's dialogs and small widgets without a server. Each test gets a fresh, open
 * 600x400 shell that is disposed afterwards. For dialogs, a handler is registered through
 * TestEnv.whenShellOpens under the dialog's title before open() is called. The handler sets the
 * widgets and presses a button, and the test then checks the return code and the dialog's result
 * getters. The tests cover the local-to-UTC update time, moving SASL mechanisms between lists, TLS
 * support flag boxes, the new-index attribute check, IntervalTxt's display and listener, and
 * TitleWidget's text handling.
 */
package com.briritix.d3m;

import static com.briritix.d3m.TestEnv.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.briritix.asn.BitString;
import com.briritix.asn.modules.DSE;
import com.briritix.crypto.x509.CryptoUtils.TLS_SUPPORT_FLAGS;
import com.briritix.d3m.dialog.GetDateTimeDialog;
import com.briritix.d3m.dialog.NewIndexDialog;
import com.briritix.d3m.dialog.SASLMechsDialog;
import com.briritix.d3m.dialog.TlsSupportFlagsDialog;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.TitleWidget;
import com.briritix.dsapi.config.IndexEntry;
import com.briritix.swt.widgets.ListBrowser;

/** The console's own dialogs and small widgets that need no server, opened as a user opens them. */
public class DialogsTest {
	/**
	 * A new parent shell for each test, so no widget state carries over between tests.
	 */
	private Shell shell;

	@Before
	public void openShell() {
		shell = new Shell(TestEnv.display());
		shell.setLayout(new FillLayout());
		shell.setSize(600, 400);
		shell.open();
	}

	@After
	public void closeShell() {
		shell.dispose();
	}

	@Test
	public void forcedUpdateTimeIsPickedInLocalTimeAndGivenInUtc() {
		// The default zone is saved and restored in finally. Asia/Tokyo is fixed at UTC+9 with no
		// daylight saving, so the expected UTC value does not vary.
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			GetDateTimeDialog d = new GetDateTimeDialog(shell, "Choose update time");
			TestEnv.whenShellOpens("Choose update time", s -> {
				List<DateTime> pickers = all(s, DateTime.class);
				assertEquals("a date and a time picker", 2, pickers.size());
				// SWT DateTime months count from zero, so 5 is June, which is why the expected
				// value uses month 6.
				pickers.get(0).setDate(2030, 5, 15);
				pickers.get(1).setTime(10, 20, 30);
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			assertEquals(Window.OK, d.open());
			// 10:20:30 on 15 June in Tokyo minus nine hours is 01:20:30 UTC the same day, giving
			// 20300615012030Z.
			String expected = LocalDateTime.of(2030, 6, 15, 10, 20, 30).atZone(ZoneId.of("Asia/Tokyo"))
					.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'"));
			assertEquals("20300615012030Z", expected);
			assertEquals(expected, d.getGeneralizedTime());

			GetDateTimeDialog cancelled = new GetDateTimeDialog(shell, "Choose update time");
			TestEnv.whenShellOpens("Choose update time", s -> TestEnv.press(TestEnv.button(s, "Cancel")));
			// Cancel makes open() return 1, the value the force-update job checks for.
			assertEquals("the force-update job treats 1 as cancel", 1, cancelled.open());
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void saslMechanismsMoveBetweenEnabledAndDisabled() {
		// A null list of installed mechanisms is rejected at construction with this exact message.
		try {
			new SASLMechsDialog(shell, "PLAIN", null);
			fail();
		} catch (NullPointerException e) {
			assertEquals("installedMechs may not be null", e.getMessage());
		}
		List<String> installed = Arrays.asList("EXTERNAL", "PLAIN", "GSSAPI", "DIGEST-MD5");
		// Before the dialog opens, the enabled string comes back unchanged, including FOO, which
		// is not installed.
		SASLMechsDialog d = new SASLMechsDialog(shell, "PLAIN EXTERNAL FOO", installed);
		assertEquals("a mechanism the server does not list is kept", "PLAIN EXTERNAL FOO", d.getCurrentEnabledMechs());
		TestEnv.whenShellOpens("SASL Mechanisms", s -> {
			List<ListBrowser> lists = all(s, ListBrowser.class);
			// The first list holds the enabled mechanisms in their given order. The second holds
			// installed mechanisms that are not enabled, shown sorted.
			ListBrowser<String> enabled = lists.get(0), disabled = lists.get(1);
			assertEquals(Arrays.asList("PLAIN", "EXTERNAL", "FOO"), items(enabled));
			assertEquals(Arrays.asList("DIGEST-MD5", "GSSAPI"), items(disabled));
			// The two move buttons are told apart only by the start of their tooltips.
			Button enable = null, disable = null;
			for (Button b : all(s, Button.class)) {
				if (b.getToolTipText() != null && b.getToolTipText().startsWith("Enable")) {
					enable = b;
				} else if (b.getToolTipText() != null && b.getToolTipText().startsWith("Disable")) {
					disable = b;
				}
			}
			// GSSAPI is enabled first, then PLAIN and FOO are disabled, which leaves EXTERNAL and
			// GSSAPI enabled. The disabled list stays sorted with FOO included.
			disabled.setSelectedItems(Arrays.asList("GSSAPI"));
			TestEnv.press(enable);
			enabled.setSelectedItems(Arrays.asList("PLAIN", "FOO"));
			assertEquals("Disable selected mechanisms", disable.getToolTipText());
			TestEnv.press(disable);
			assertEquals(Arrays.asList("DIGEST-MD5", "FOO", "PLAIN"), items(disabled));
			TestEnv.press(TestEnv.button(s, "OK"));
		});
		assertEquals(Window.OK, d.open());
		// The result is space-separated; only its contents are checked, not their order.
		List<String> result = Arrays.asList(d.getCurrentEnabledMechs().split(" "));
		assertEquals(2, result.size());
		assertTrue(result.containsAll(Arrays.asList("EXTERNAL", "GSSAPI")));
	}

	/**
	 * Copies the browser's items in the order it iterates them.
	 */
	private static List<String> items(ListBrowser<String> b) {
		List<String> out = new ArrayList<String>();
		for (String s : b) {
			out.add(s);
		}
		return out;
	}

	@Test
	public void tlsSupportFlagsFollowTheBoxes() {
		// Starts with two flags set: rejectSSLv2Hello and disableTLSv1.
		BitString bits = new BitString();
		bits.setBit(TLS_SUPPORT_FLAGS.rejectSSLv2Hello.getValue(), true);
		bits.setBit(TLS_SUPPORT_FLAGS.disableTLSv1.getValue(), true);
		DSE.TLSSupportFlags initial = new DSE.TLSSupportFlags(bits);
		TlsSupportFlagsDialog d = new TlsSupportFlagsDialog(shell, initial);
		final DSE.TLSSupportFlags[] afterOne = new DSE.TLSSupportFlags[1];
		TestEnv.whenShellOpens("TLS Support Flags", s -> {
			// Every flag's check box must be selected exactly when its bit was set.
			for (TLS_SUPPORT_FLAGS f : TLS_SUPPORT_FLAGS.values()) {
				boolean set = f == TLS_SUPPORT_FLAGS.rejectSSLv2Hello || f == TLS_SUPPORT_FLAGS.disableTLSv1;
				assertEquals(f.getText(), set, TestEnv.button(s, f.getText()).getSelection());
			}
			// The flags are read straight after disableTLSv1 is unchecked, which shows that the
			// dialog's value follows each box as it changes.
			TestEnv.press(TestEnv.button(s, TLS_SUPPORT_FLAGS.disableTLSv1.getText()));
			afterOne[0] = d.getDsaTlsSupportFlags();
			TestEnv.press(TestEnv.button(s, TLS_SUPPORT_FLAGS.rejectSSLv2Hello.getText()));
			TestEnv.press(TestEnv.button(s, "OK"));
		});
		assertEquals(Window.OK, d.open());
		BitString one = new BitString();
		one.setBit(TLS_SUPPORT_FLAGS.rejectSSLv2Hello.getValue(), true);
		assertEquals(one, afterOne[0].getValue());
		// Once both boxes are cleared, the getter gives null rather than an empty set of flags.
		assertNull("no flag left gives null", d.getDsaTlsSupportFlags());
	}

	@Test
	public void newIndexNeedsAKnownAttributeType() {
		NewIndexDialog d = new NewIndexDialog(shell);
		TestEnv.whenShellOpens("New index", s -> {
			Button ok = TestEnv.button(s, "OK");
			CCombo attr = all(s, CCombo.class).get(0);
			Combo match = all(s, Combo.class).get(0);
			// OK starts disabled while no attribute type is entered.
			assertFalse(ok.isEnabled());
			// The match combo offers one item fewer than IndexMatchType has values.
			assertEquals(IndexEntry.IndexMatchType.values().length - 1, match.getItemCount());
			attr.setText("noSuchAttributeType");
			assertFalse(ok.isEnabled());
			assertEquals("Invalid attribute type", attr.getToolTipText());
			// A prefix with a single completion is replaced by the full attribute type, which also
			// enables OK.
			attr.setText("telephoneNum");
			assertEquals("the only completion is filled in", "telephoneNumber", attr.getText());
			assertTrue(ok.isEnabled());
			match.select(1);
			// Combo.select sends no event, so Selection is sent by hand for the dialog to record
			// the match type; item 1 gives values()[1].
			match.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			TestEnv.press(ok);
		});
		assertEquals(Window.OK, d.open());
		assertEquals("telephoneNumber", d.attrType.toString());
		assertEquals(IndexEntry.IndexMatchType.values()[1], d.matchType);
	}

	@Test
	public void intervalShowsFriendlyTimeAndReportsOnlyUserEdits() {
		// 90 seconds is shown as "1 minute 30 seconds".
		IntervalTxt it = new IntervalTxt(shell, 90, "Prune Period");
		Text text = all(it, Text.class).get(0);
		assertEquals("1 minute 30 seconds", text.getText());
		final List<Integer> heard = new ArrayList<Integer>();
		// The listener receives the seconds the user picks; values set through setValue, and
		// cancelled edits, are not reported.
		it.setListener(heard::add);
		it.setValue(null);
		assertEquals("Not specified", text.getText());
		it.setValue(3600);
		assertTrue("setValue is not reported", heard.isEmpty());

		// Cancelling the edit dialog must leave the value unreported.
		TestEnv.whenShellOpens("Edit Prune Period", s -> TestEnv.press(TestEnv.button(s, "Cancel")));
		TestEnv.press(TestEnv.button(it, "Edit..."));
		assertTrue("cancel is not reported", heard.isEmpty());

		TestEnv.whenShellOpens("Edit Prune Period", s -> {
			List<Spinner> spinners = all(s, Spinner.class);
			// 3600 seconds opens as 0 days, 1 hour, 0 minutes and 0 seconds.
			assertEquals("the dialog starts from the shown value: days, hours, minutes, seconds", Arrays.asList(0, 1, 0, 0),
					Arrays.asList(spinners.get(0).getSelection(), spinners.get(1).getSelection(),
							spinners.get(2).getSelection(), spinners.get(3).getSelection()));
			// Two days and zero hours is 2 × 86400 = 172800 seconds, reported once and shown as "2
			// days".
			spinners.get(0).setSelection(2);
			spinners.get(1).setSelection(0);
			TestEnv.press(TestEnv.button(s, "OK"));
		});
		TestEnv.press(TestEnv.button(it, "Edit..."));
		assertEquals(Arrays.asList(2 * 86400), heard);
		assertEquals("2 days", text.getText());
	}

	@Test
	public void titleShowsAmpersandsLiterallyAndNullSubtitleAsEmpty() {
		TitleWidget tw = new TitleWidget(shell);
		// A null subtitle after a non-null one must leave the subtitle empty, not showing "first".
		tw.setText("Shadowing & Failover", "first");
		tw.setText("Server Address", null);
		assertEquals("Server Address", all(tw, CLabel.class).get(0).getText());
		assertEquals("", all(tw, StyledText.class).get(0).getText());
		tw.setText("Shadowing & Failover", "Configuration of shadowing.");
		// A single "&" in an SWT label marks a mnemonic, so the title is stored with it doubled to
		// show it literally.
		assertEquals("Shadowing && Failover", all(tw, CLabel.class).get(0).getText());
		// The subtitle is compared after trimming surrounding whitespace.
		assertEquals("Configuration of shadowing.", all(tw, StyledText.class).get(0).getText().trim());
	}
}
