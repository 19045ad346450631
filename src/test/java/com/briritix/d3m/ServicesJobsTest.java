/*
 * Drives the console's services dialog against a server from TestEnv, with two services registered
 * before each test and deleted after it: svcA, whose DSA directory points at an unrelated
 * temporary directory, and orphanSvc, which no bind profile names. The test answers the dialog
 * through a TestEnv.whenShellOpens handler, which must be registered before the menu item is
 * chosen. It then starts and stops the server from the toolbar. Finally it checks that the File
 * item is gone once the system property is cleared.
 */
package com.briritix.d3m;

import static com.briritix.d3m.JobsKit.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.d3m.widgets.ServiceManagerComposite;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.service2.D3ServiceManagement;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.Briritix;

/**
 * File > "<OS> Services..." with the service-manager stand-in switched on: the ServiceManagerComposite rules
 * (a mismatched service is fixed from its bind profile, a service with no profile is deleted), and Start and
 * Stop through the service; with it off, the item is absent.
 */
public class ServicesJobsTest {
	/**
	 * Shared by every test. Setup creates it without starting it, so the test's Start is what
	 * makes it answer.
	 */
	private static TestEnv.Server s;
	/**
	 * A temporary directory unrelated to the server's own. It is the wrong DSA directory that the
	 * dialog has to detect and replace.
	 */
	private static File elsewhere;

	@BeforeClass
	public static void server() throws Exception {
		s = TestEnv.newServer("svcA");
		elsewhere = Files.createTempDirectory("dsa-elsewhere").toFile();
		// The profile names the service svcA, which lets the dialog match that service to a
		// profile and propose updating it rather than deleting it.
		BindProfile bp = s.profile();
		bp.setServiceName("svcA");
		addProfiles(bp);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		s.stop();
		restoreStore("svcA");
	}

	@Before
	public void servicesOn() throws Exception {
		// The test's last step relies on the File item disappearing once this property is cleared.
		System.setProperty("briritix.services", "true");
		// svcA gets the temporary directory instead of the server's, which gives the mismatch the
		// dialog reports; orphanSvc points at port 1 and has no profile.
		D3ServiceManagement.fixService("svcA", "Service A", elsewhere.getAbsolutePath(), s.address());
		D3ServiceManagement.fixService("orphanSvc", "Orphan", elsewhere.getAbsolutePath(), "ldap://127.0.0.1:1");
	}

	@After
	public void servicesOff() throws Exception {
		// Runs after every test, failed ones included, so neither service carries over into a
		// later test.
		D3ServiceManagement.deleteService("svcA");
		D3ServiceManagement.deleteService("orphanSvc");
		System.clearProperty("briritix.services");
	}

	private static String servicesItem() {
		// The label includes the host OS name, so it is built at run time rather than written out.
		return Briritix.getFriendlyOSName() + " Services...";
	}

	/** The service list's row whose column holds text. */
	private static TableItem serviceRow(Shell d, int column, String text) {
		// Scans the first Table in the dialog and returns null when no row matches; the test uses
		// that null to show a row was removed.
		for (TableItem i : find(d, Table.class).getItems()) {
			if (text.equals(i.getText(column))) {
				return i;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static void selectServiceRow(Shell d, TableItem row) {
		ListBrowser<Object> lb = find(d, ListBrowser.class);
		lb.setSelected(row.getData());
	}

	@Test
	public void servicesDialogFixesServicesAndStartStopUseTheService() throws Exception {
		// Records each step the nested callbacks reach, so the outer assertions prove both
		// callbacks ran, in order.
		List<String> seen = new ArrayList<String>();
		console(w -> {
			String title = Briritix.getFriendlyOSName() + " Services";
			TestEnv.whenShellOpens(title, d -> {
				try {
					// The profile's service names another DSA directory: shown with an error, fixable.
					assertNotNull("the list is in the panel", find(find(d, ServiceManagerComposite.class), Table.class));
					TableItem a = serviceRow(d, 0, "svcA");
					// An image in column 0 marks the error state; after the fix it is null.
					assertNotNull(a.getImage(0));
					assertEquals("Service A", a.getText(1));
					assertTrue(a.getText(3), a.getText(3).startsWith(elsewhere.getAbsolutePath()));
					selectServiceRow(d, a);
					assertTrue(texts(d), texts(d).contains("will update the " + Briritix.getFriendlyOSName()
							+ " service information with that from the bind profile"));
					Button fix = TestEnv.button(d, "Fix It");
					assertTrue(fix.isEnabled());
					TestEnv.press(fix);
					// The fix rewrites the service's directory from the bind profile, which here
					// is the server's own directory.
					assertEquals(s.dir.getAbsolutePath(), D3ServiceManagement.getDsaDir("svcA"));
					a = serviceRow(d, 0, "svcA");
					assertNull(a.getImage(0));
					assertTrue(a.getText(3), a.getText(3).startsWith(s.dir.getAbsolutePath()));
					selectServiceRow(d, a);
					assertTrue(texts(d).contains("No fix required."));
					assertFalse(fix.isEnabled());

					// A service with no bind profile is offered for deletion.
					TableItem o = serviceRow(d, 1, "Orphan");
					// With no profile, column 0 reads <Unknown>, so the orphan is found by its
					// display name in column 1.
					assertEquals("<Unknown>", o.getText(0));
					selectServiceRow(d, o);
					assertTrue(texts(d).contains("Fixing this will delete the service information from"));
					TestEnv.press(fix);
					assertFalse(D3ServiceManagement.getServiceNames().contains("orphanSvc"));
					assertNull(serviceRow(d, 1, "Orphan"));
					seen.add("fixed");
				} catch (Exception e) {
					// Checked exceptions become a test failure; the finally block closes the
					// dialog even when an assertion fails.
					throw new AssertionError(e);
				} finally {
					d.close();
				}
			});
			choose(fileItem(w, servicesItem()));
			assertEquals("[fixed]", seen.toString());

			// Start (behind the licence check) and Stop go through the service.
			selectRow(w, "svcA");
			assertTrue(tool(w, "Start").getEnabled());
			// Answers the message box that Start raises and adds "asked to connect" to seen; the
			// final list check proves it was shown.
			answerMessageBox(seen, "asked to connect");
			try {
				call(w, "startDSA");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// answers reports whether the server responds, so true after Start and false after
			// Stop show both went through.
			assertTrue(StartStopJobsTest.answers(s));
			assertTrue(tool(w, "Stop").getEnabled());
			choose(tool(w, "Stop"));
			assertFalse(StartStopJobsTest.answers(s));
			assertTrue(tool(w, "Start").getEnabled());
		});
		assertEquals("[fixed, asked to connect]", seen.toString());

		// Cleared within the test so the second console opens without the item; servicesOff clears
		// it again afterwards.
		System.clearProperty("briritix.services");
		console(w -> assertNull(fileItem(w, servicesItem())));
	}
}
