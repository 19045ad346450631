package com.briritix.d3m;

import static com.briritix.d3m.JobsKit.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.LDAPConnection;

/** Main window jobs: Start (refused by the licence check; behind it startDSA) and Stop of a local server. */
public class StartStopJobsTest {
	private static TestEnv.Server s;
	private static com.briritix.dsapi.DN dn;

	@BeforeClass
	public static void server() throws Exception {
		s = TestEnv.newServer("startStop");
		dn = new com.briritix.dsapi.DN(s.dsaDn);
		addProfiles(s.profile());
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		s.stop();
		restoreStore("startStop");
	}

	static boolean answers(TestEnv.Server srv) {
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", srv.port, srv.managerDn, srv.password)) {
			return c.getEntry(srv.context) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void startIsRefusedByTheLicenceThenStartAndStopRunTheServer() throws Exception {
		File pid = new File(s.dir, "dsa.pid");
		console(w -> {
			selectRow(w, "startStop");
			assertTrue(tool(w, "Start").getEnabled());
			assertFalse(tool(w, "Stop").getEnabled());

			// From the toolbar: the licence check refuses, and nothing starts.
			String[] refusal = new String[1];
			TestEnv.whenShellOpens("Not Licensed", d -> {
				refusal[0] = texts(d);
				TestEnv.press(TestEnv.button(d, "OK"));
			});
			choose(tool(w, "Start"));
			assertTrue(refusal[0], refusal[0].contains("is not licensed"));
			pumpFor(300);
			assertFalse(pid.exists());
			assertTrue(tool(w, "Start").getEnabled());

			// Behind the check: startDSA runs the launcher, then asks whether to connect (answered No).
			List<String> seen = new ArrayList<String>();
			answerMessageBox(seen, "asked to connect");
			try {
				call(w, "startDSA");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			assertEquals("[asked to connect]", seen.toString());
			assertTrue(pid.exists());
			assertTrue(answers(s));
			pumpFor(200);
			assertTrue(tip(w, "startStop"), tip(w, "startStop").startsWith("Scan successful"));
			assertFalse(tool(w, "Start").getEnabled());
			assertTrue(tool(w, "Stop").getEnabled());
			assertNull(DSAContextManager.getExistingContext(dn));

			// Stop: the pid file goes, the server no longer answers and its open window closes.
			String title = "startStop - " + org.eclipse.swt.widgets.Display.getAppName();
			choose(tool(w, "Connect"));
			waitFor(() -> shell(title) != null && w.toolbar.getEnabled(), 15000);
			choose(tool(w, "Stop"));
			waitFor(() -> !pid.exists(), 15000);
			assertFalse(answers(s));
			pumpFor(200);
			assertNull(shell(title));
			assertTrue(tip(w, "startStop"), tip(w, "startStop").startsWith("Could not reach the server"));
			assertTrue(tool(w, "Start").getEnabled());
			assertFalse(tool(w, "Stop").getEnabled());
		});
	}
}
