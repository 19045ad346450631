/*
 * Exercises D3MUtil's static helpers. These convert paths between absolute form and form relative
 * to a server folder, build compact exception reports, show error and yes/no dialogs, turn strings
 * into integers, and look up a display name by DN. Only the display-name test touches the profile
 * store, and it removes its profile (and the store file, if the test created it) in finally.
 */
package com.briritix.d3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;

/** D3MUtil's pure helpers that the configuration and certificate jobs rest on. */
public class D3MUtilTest {
	/**
	 * A fixed absolute folder, used only as a path: none of these checks need it to exist.
	 */
	private static final File BASE = new File("/srv/dsa");
	/**
	 * Expected relative paths are built with the platform separator, so they match what File
	 * produces.
	 */
	private static final String SEP = File.separator;

	@Test
	public void pathsInsideTheServerFolderAreStoredRelative() {
		// Null gives null, an absolute path is returned unchanged, and a relative one is resolved
		// against BASE.
		assertNull(D3MUtil.makeAbsolute(BASE, null));
		assertEquals("/etc/ca.crt", D3MUtil.makeAbsolute(BASE, "/etc/ca.crt"));
		assertEquals(new File(BASE, "dsaCerts/ca.crt").toString(), D3MUtil.makeAbsolute(BASE, "dsaCerts/ca.crt"));

		// A file under BASE loses the folder prefix and its separator.
		assertEquals("dsaCerts" + SEP + "ca.crt", D3MUtil.makeRelative(BASE, new File("/srv/dsa/dsaCerts/ca.crt")));
		assertEquals("outside the folder it stays as given", "/etc/ca.crt", D3MUtil.makeRelative(BASE, new File("/etc/ca.crt")));
		// "/srv/dsa2" begins with the same characters as "/srv/dsa", yet it counts as outside: the
		// check is by folder, not by string prefix.
		assertEquals("a sibling whose name starts alike is outside", "/srv/dsa2/x.crt",
				D3MUtil.makeRelative(BASE, new File("/srv/dsa2/x.crt")));
		// The folder itself has no relative form and gives null, like a null file.
		assertNull(D3MUtil.makeRelative(BASE, BASE));
		assertNull(D3MUtil.makeRelative(BASE, null));

		assertNull(D3MUtil.getRelativePaths(BASE, null));
		assertNull(D3MUtil.getAbsolutePaths(BASE, null));
		// Mixes a path relative to BASE with an absolute path outside it.
		List<String> stored = Arrays.asList("ssl" + SEP + "rsa.p12", "/etc/ca.crt");
		List<String> absolute = D3MUtil.getAbsolutePaths(BASE, stored);
		// The "/" characters are replaced so the expected absolute path uses the platform
		// separator.
		assertEquals(Arrays.asList("/srv/dsa/ssl/rsa.p12".replace("/", SEP), "/etc/ca.crt"), absolute);
		assertEquals("the round trip gives the stored form", stored, D3MUtil.getRelativePaths(BASE, absolute));
		// Elements map one to one, so an entry equal to the folder stays in the list as null.
		assertEquals("the folder itself keeps its place as null", Arrays.asList("x", null),
				D3MUtil.getRelativePaths(BASE, Arrays.asList("/srv/dsa/x", "/srv/dsa")));
	}

	@Test
	public void exceptionReportRestartsAtTheLoggerLink() {
		Exception inner = new java.io.IOException("disk full");
		Exception outer = new IllegalStateException("cannot save", inner);
		// Each exception, from the outermost to its cause, adds its class name, a newline and its
		// message, with nothing between one exception and the next.
		assertEquals("java.lang.IllegalStateException\ncannot save" + "java.io.IOException\ndisk full",
				D3MUtil.compactExceptionReport(outer, false));
		// A message containing "thrown by com.briritix.util.Logger" makes the report start again
		// at that exception, so "top" is left out.
		Exception viaLogger = new RuntimeException("unexpected: thrown by com.briritix.util.Logger", inner);
		Exception top = new IllegalArgumentException("top", viaLogger);
		assertEquals("java.lang.RuntimeException\nunexpected: thrown by com.briritix.util.Logger" + "java.io.IOException\ndisk full",
				D3MUtil.compactExceptionReport(top, false));
		// In summary form stack frames follow, each prefixed by four spaces. Splitting on those
		// spaces gives frames plus one pieces, so 3 pieces mean 2 frames. The first frame is this
		// method, whose name begins "exceptionReport".
		String summary = D3MUtil.compactExceptionReport(new Exception(), true);
		assertTrue(summary, summary.startsWith("java.lang.Exception\n    " + getClass().getName() + ".exceptionReport"));
		assertEquals("two stack frames in a summary", 2, summary.split("    ").length - 1);
		// A null exception gives an empty string, not null.
		assertEquals("", D3MUtil.compactExceptionReport(null, true));
	}

	@Test
	public void messageHelpersShowTheTextAndReturnTheAnswer() {
		// Parent for the dialogs, disposed in finally even if an assertion fails.
		Shell shell = new Shell(TestEnv.display());
		try {
			final List<String> seen = new ArrayList<String>();
			// The handler is registered before the dialog is raised. It records every label and
			// presses OK so that raiseCancelDialog returns.
			TestEnv.whenShellOpens("Error", s -> {
				for (Label l : TestEnv.all(s, Label.class)) {
					seen.add(l.getText());
				}
				TestEnv.press(TestEnv.button(s, "OK"));
			});
			D3MUtil.raiseCancelDialog(shell);
			assertTrue(seen.toString(), seen.contains("Please complete or cancel the operation first"));
			// queryDialog returns true for Yes and false for No.
			TestEnv.whenShellOpens("Delete agreement", s -> TestEnv.press(TestEnv.button(s, "Yes")));
			assertTrue(D3MUtil.queryDialog(shell, "Delete agreement", "Delete it?"));
			TestEnv.whenShellOpens("Delete agreement", s -> TestEnv.press(TestEnv.button(s, "No")));
			assertFalse(D3MUtil.queryDialog(shell, "Delete agreement", "Delete it?"));
		} finally {
			shell.dispose();
		}
		// "x" and null cannot be read as numbers and are dropped; the remaining values keep their
		// order.
		assertEquals("unreadable entries are dropped", Arrays.asList(1, 3),
				D3MUtil.convertStrListToIntList(Arrays.asList("1", "x", null, "3")));
	}

	@Test
	public void displayNameComesFromTheBindProfileElseTheDn() throws Exception {
		DN dn = new DN("cn=named,o=test");
		// With no profile for the DN, the display name is the DN's string form.
		assertEquals("cn=named,o=test", D3MUtil.getDisplayName(dn));
		// Remembered so the store file is deleted afterwards only if this test caused it to be
		// created.
		boolean hadStore = BriritixBindProfiles.storeExists();
		if (BriritixBindProfiles.getBindProfileList() == null) {
			BriritixBindProfiles.open(null);
		}
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		BindProfile bp = new BindProfile();
		bp.setDisplayName("Named server");
		bp.setKnownDsaDN(dn);
		list.addProfile(bp);
		try {
			// The profile is found by its known DSA DN, and its display name then replaces the DN.
			assertEquals(bp, D3MUtil.getProfile(dn));
			assertEquals("Named server", D3MUtil.getDisplayName(dn));
			// A DN with no matching profile gives a null profile display name.
			assertNull(D3MUtil.getProfileDisplayName(new DN("cn=other,o=test")));
		} finally {
			list.removeBindProfile(bp);
			if (!hadStore) {
				BriritixBindProfiles.getStoreFile().delete();
			}
		}
	}
}
