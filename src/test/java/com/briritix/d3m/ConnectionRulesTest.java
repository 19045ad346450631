/*
 * Calls DSAContextManager.getSession directly against a server started for the class and checks
 * the sessions it returns and the context it keeps for each DSA DN. One test checks that shared
 * sessions replace each other inside one context while an unshared session stays outside it. The
 * other checks three refused profiles, the exception each gives and the warnings logged for them.
 * The context made for the server's DSA DN is removed in teardown, before the server stops.
 */
package com.briritix.d3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.logging.BriritixLogRecord.MSGlevel;
import com.briritix.logging.BriritixLogger;

/** The program's connection rules (DSAContextManager.getSession) against a stand-in server. */
public class ConnectionRulesTest {
	private static TestEnv.Server a;

	@BeforeClass
	public static void startServer() throws Exception {
		a = TestEnv.newServer("rules").start();
	}

	@AfterClass
	public static void stopServer() {
		DSAContextManager.removeContext(dn(a.dsaDn));
		a.stop();
	}

	/**
	 * Turns the checked exception into an AssertionError so the helper can be used in teardown and
	 * inline in assertions.
	 */
	private static DN dn(String s) {
		try {
			return new DN(s);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void managedProfileGivesBoundSessionAndOneSharedContextPerDsa() throws Exception {
		// With true the session is stored in the DSA's context, as the assertSame below shows.
		BriritixDirectorySession first = DSAContextManager.getSession(a.profile(), true);
		assertTrue(first.isBound());
		assertEquals(dn(a.dsaDn), first.getDirectoryServerDN());
		assertNotNull(first.getConfigManager().getConfigEntry());
		DSAContext ctx = DSAContextManager.getExistingContext(dn(a.dsaDn));
		assertSame(first, ctx.getDS());

		// a second shared session joins the same context, which drops the first session
		BriritixDirectorySession second = DSAContextManager.getSession(a.profile(), true);
		assertSame(ctx, DSAContextManager.getExistingContext(dn(a.dsaDn)));
		assertSame(second, ctx.getDS());
		// Joining the context unbinds the session it replaced.
		assertFalse(first.isBound());

		// an unshared session is bound but never stored
		BriritixDirectorySession own = DSAContextManager.getSession(a.profile(), false);
		assertTrue(own.isBound());
		assertSame(second, DSAContextManager.getExistingContext(dn(a.dsaDn)).getDS());
		own.unbind();
	}

	@Test
	public void refusedProfiles() throws Exception {
		List<String> warnings = new ArrayList<>();
		// Collects the text of each warning-level log record.
		BriritixLogger.Listener l = (level, facility, text, msg, time, args, t) -> warnings.add(text);
		BriritixLogger.addListener(MSGlevel.warning, l);
		try {
			// wrong password: the bind failure, logged as dsa_bind_fail
			BindProfile wrong = a.profile();
			wrong.setPassword("not-the-password");
			try {
				DSAContextManager.getSession(wrong, true);
				fail("bound with a wrong password");
			} catch (DSAPIException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("invalid credentials"));
			}
			// The wrong password logs exactly one warning, naming the address the bind went to.
			assertEquals(1, warnings.size());
			assertTrue(warnings.get(0), warnings.get(0).startsWith("SIMPLE bind to " + a.address() + " failed with "));

			// missing password: refused before any bind
			BindProfile none = a.profile();
			none.setPassword(null);
			try {
				DSAContextManager.getSession(none, true);
				fail("bound without a password");
			} catch (D3MException e) {
				assertEquals("Password required", e.error);
				assertTrue(e.detail, e.detail.contains(a.managerDn));
			}

			// the server's DSA DN differs from the profile's: refused, and the session is unbound
			final BriritixDirectorySession[] made = new BriritixDirectorySession[1];
			// The subclass keeps the session made by bind so the test can check it is unbound
			// after the refusal.
			BindProfile other = new BindProfile(a.profile()) {
				@Override
				public BindResult bind(CommonArgs args) throws DSAPIException {
					BindResult r = super.bind(args);
					made[0] = r.session;
					return r;
				}
			};
			other.setKnownDsaDN(dn("cn=other,o=test"));
			try {
				DSAContextManager.getSession(other, true);
				fail("accepted a server with another DSA DN");
			} catch (D3MException e) {
				assertEquals("Invalid directory server DN", e.error);
			}
			assertNotNull(made[0]);
			assertFalse(made[0].isBound());
			// No context is left for the DN the profile claimed.
			assertNull(DSAContextManager.getExistingContext(dn("cn=other,o=test")));
			// Still one warning: neither the missing password nor the DSA DN mismatch logged
			// another.
			assertEquals(1, warnings.size());
		} finally {
			// The listener is removed so it does not collect warnings from later tests.
			BriritixLogger.removeListener(l);
		}
	}
}
