/*
 * Exercises the Password Policy page of a server's Configuration tab on one test server shared by
 * both tests. Widgets are reached through f, which reads private fields of the editor's
 * currProperties object. Values are set through those widgets, and after apply the configuration
 * entry is read back over LDAP and compared attribute by attribute. Both tests reconnect to show
 * what the page reloads from the server.
 */
package com.briritix.d3m;

import static com.briritix.d3m.SecurityPagesJobsTest.CONFIG;
import static com.briritix.d3m.SecurityPagesJobsTest.check;
import static com.briritix.d3m.SecurityPagesJobsTest.choose;
import static com.briritix.d3m.SecurityPagesJobsTest.apply;
import static com.briritix.d3m.SecurityPagesJobsTest.inServerWindow;
import static com.briritix.d3m.SecurityPagesJobsTest.page;
import static com.briritix.d3m.SecurityPagesJobsTest.serverEntry;
import static com.briritix.d3m.SecurityPagesJobsTest.setInterval;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.editors.ConfigurationEditor;
import com.unboundid.ldap.sdk.Entry;

/** The Password Policy page of a connected server's Configuration tab (J39). */
public class PasswordPolicyJobsTest {
	private static TestEnv.Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestEnv.newServer("pwd").start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Reads currProperties from the editor, then the named field from it, both by reflection; the
	 * generic return lets callers assign without a cast, so a wrong type fails where the value is
	 * used.
	 */
	static <T> T f(ConfigurationEditor ed, String name) {
		return JobsKit.field(JobsKit.field(ed, "currProperties"), name);
	}

	/**
	 * Reads the entry again on each call, so it shows what the last apply wrote.
	 */
	static Entry config() {
		return serverEntry(server, CONFIG);
	}

	/**
	 * An exact RGB comparison; any other shade counts as not marked.
	 */
	static boolean red(Control c) {
		return c.getBackground().getRGB().equals(new RGB(255, 204, 204));
	}

	@Test
	public void enableEditAndDisablePasswordPolicy() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "Password Policy");
			Button enable = TestEnv.button(ed, "Enable Password Policy");
			assertFalse(enable.getSelection());
			// Enabling is required before the other fields take effect.
			TestEnv.press(enable);
			// Usage
			setInterval(f(ed, "maxAgeTxt"), 30 * 86400);
			setInterval(f(ed, "expireWarningTxt"), 86400);
			((Text) f(ed, "graceAuthNLimitText")).setText("3");
			// Modification
			choose(f(ed, "allowUserChangeCombo"), "YES");
			// "Always" is expected to be stored as pwdCheckQuality 2.
			choose(f(ed, "passwdQualCheckCombo"), "Always");
			((Text) f(ed, "minLengthText")).setText("8");
			((Text) f(ed, "maxLengthText")).setText("64");
			setInterval(f(ed, "historyDurationTxt"), 3600);
			// Hash Scheme: a generator from the server's list, comparators through their dialog
			choose(f(ed, "autoMigrateCombo"), "YES");
			Combo gen = f(ed, "schemeGeneratorsCombo");
			// The items joined by spaces, minus their first five characters, must equal the
			// server's generator list, so the Combo holds one extra four-character item in front
			// of the server's schemes.
			assertEquals(SecurityPagesJobsTest.info(server, "pwdSchemeGenerators"), String.join(" ", gen.getItems()).substring(5));
			choose(gen, "SSHA512");
			// Registered before the button that opens the comparator dialog is pressed.
			TestEnv.whenShellOpens("Password Policy Hash Scheme Comparators", sh -> {
				check(TestEnv.button(sh, "SSHA"), true);
				check(TestEnv.button(sh, "CLEAR"), true);
				TestEnv.press(TestEnv.button(sh, "OK"));
			});
			TestEnv.press((Button) f(ed, "pwdHashSchemeCompButton"));
			// Comparators are shown joined by " | " and are expected to be stored as two values in
			// the same order.
			assertEquals("SSHA | CLEAR", ((Text) f(ed, "pwdHashSchemeCompText")).getText());
			// Deprecated
			((Text) f(ed, "maxFailureText")).setText("5");
			choose(f(ed, "lockoutCombo"), "YES");
			apply(ed);
			Entry e = config();
			// These values and object classes are set by enabling the policy; none of them was
			// typed.
			assertEquals("userPassword", e.getAttributeValue("pwdAttribute"));
			assertTrue(e.hasObjectClass("pwdPolicy") && e.hasObjectClass("briritixPwdPolicy") && e.hasObjectClass("briritixPwdHashSchemePolicy"));
			assertEquals("2592000", e.getAttributeValue("pwdMaxAge"));
			assertEquals("86400", e.getAttributeValue("pwdExpireWarning"));
			assertEquals("3", e.getAttributeValue("pwdGraceAuthNLimit"));
			assertEquals("TRUE", e.getAttributeValue("pwdAllowUserChange"));
			assertEquals("2", e.getAttributeValue("pwdCheckQuality"));
			assertEquals("8", e.getAttributeValue("pwdMinLength"));
			assertEquals("64", e.getAttributeValue("pwdMaxLength"));
			assertEquals("3600", e.getAttributeValue("pwdHistoryDuration"));
			assertEquals("TRUE", e.getAttributeValue("pwdAutoMigrate"));
			assertEquals("SSHA512", e.getAttributeValue("pwdConfiguredSchemeGenerators"));
			assertArrayEquals(new String[] { "SSHA", "CLEAR" }, e.getAttributeValues("pwdConfiguredSchemeComparators"));
			assertEquals("5", e.getAttributeValue("pwdMaxFailure"));
			assertEquals("TRUE", e.getAttributeValue("pwdLockOut"));
			// a new session shows the policy; disabling removes it from the configuration (the hash scheme stays)
			w = SecurityPagesJobsTest.reconnect(w);
			ed = page(w, "Password Policy");
			enable = TestEnv.button(ed, "Enable Password Policy");
			assertTrue(enable.getSelection());
			assertEquals("8", ((Text) f(ed, "minLengthText")).getText());
			assertEquals("SSHA512", ((Combo) f(ed, "schemeGeneratorsCombo")).getText());
			// Unchecking and applying removes the policy attributes and classes, but the generator
			// setting is expected to stay.
			TestEnv.press(enable);
			apply(ed);
			e = config();
			assertNull(e.getAttributeValue("pwdAttribute"));
			assertNull(e.getAttributeValue("pwdMaxAge"));
			assertNull(e.getAttributeValue("pwdMinLength"));
			assertFalse(e.hasObjectClass("pwdPolicy") || e.hasObjectClass("briritixPwdPolicy"));
			assertEquals("SSHA512", e.getAttributeValue("pwdConfiguredSchemeGenerators"));
		});
	}

	/** Values that contradict each other colour their fields and tabs and keep Apply disabled; Cancel restores; unknown schemes are flagged. */
	@Test
	public void invalidValuesAndUnknownSchemes() throws Exception {
		inServerWindow(server, w -> {
			ConfigurationEditor ed = page(w, "Password Policy");
			TestEnv.press(TestEnv.button(ed, "Enable Password Policy"));
			TabFolder tabs = f(ed, "folder");
			// A warning of 7200 s against a maximum age of 3600 s is longer than the age itself,
			// so both fields and the first tab are expected to be flagged and Apply disabled.
			setInterval(f(ed, "maxAgeTxt"), 3600);
			setInterval(f(ed, "expireWarningTxt"), 7200);
			assertTrue(red(JobsKit.field(f(ed, "expireWarningTxt"), "text")) && red(JobsKit.field(f(ed, "maxAgeTxt"), "text")));
			assertNotNull(tabs.getItem(0).getImage());
			assertFalse(TestEnv.button(ed, "Apply").isEnabled());
			// 600 s is below the maximum age, which clears the tab marker and enables Apply again.
			setInterval(f(ed, "expireWarningTxt"), 600);
			assertNull(tabs.getItem(0).getImage());
			assertTrue(TestEnv.button(ed, "Apply").isEnabled());
			// A minimum delay of 5 with no maximum set disables Apply; a maximum of 60 enables it
			// again.
			setInterval(f(ed, "minDelayDurationTxt"), 5);
			assertFalse(TestEnv.button(ed, "Apply").isEnabled());
			setInterval(f(ed, "maxDelayDurationTxt"), 60);
			assertTrue(TestEnv.button(ed, "Apply").isEnabled());
			choose(f(ed, "passwdQualCheckCombo"), "If Possible");
			((Text) f(ed, "minLengthText")).setText("12");
			((Text) f(ed, "maxLengthText")).setText("6");
			assertTrue(red(f(ed, "minLengthText")));
			assertNotNull(tabs.getItem(1).getImage());
			assertFalse(TestEnv.button(ed, "Apply").isEnabled());
			// Cancel undoes every unapplied change, including the enable checkbox.
			TestEnv.press(TestEnv.button(ed, "Cancel"));
			assertFalse(TestEnv.button(ed, "Enable Password Policy").getSelection());
			// An interval with no value shows "Not specified".
			assertEquals("Not specified", ((Text) JobsKit.field(f(ed, "maxAgeTxt"), "text")).getText());
			assertNull(tabs.getItem(1).getImage());
			assertFalse(ed.hasChanges());
			// a generator and a comparator the server does not offer
			SecurityPagesJobsTest.modifyOnServer(server, CONFIG, "pwdConfiguredSchemeGenerators", "MD5");
			SecurityPagesJobsTest.modifyOnServer(server, CONFIG, "pwdConfiguredSchemeComparators", "CRYPT");
			w = SecurityPagesJobsTest.reconnect(w);
			ed = page(w, "Password Policy");
			assertEquals("MD5", ((Combo) f(ed, "schemeGeneratorsCombo")).getText());
			assertEquals("Invalid value MD5", ((Label) f(ed, "hashSchemeGenWarnLabel")).getText());
			// The comparator warning ends with a space, unlike the generator warning; the exact
			// text is asserted.
			assertEquals("Invalid value CRYPT ", ((Label) f(ed, "hashSchemeCompWarnLabel")).getText());
			// The third tab is flagged for the unknown schemes.
			assertNotNull(((TabFolder) f(ed, "folder")).getItem(2).getImage());
		});
	}
}

