// Stand-in for the maker's absent directory GUI library: polls directory servers (LDAP connect and root-DSE read, with a timeout) on background threads.
package com.briritix.dsapigui;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

public class PollDSAs {
	/** How long one poll may take before it counts as failed. */
	static final int TIMEOUT_MILLIS = Integer.getInteger("briritix.poll.timeout", 10000);

	private static final AtomicInteger pollCounter = new AtomicInteger();

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "PollDSAs-timer");
			t.setDaemon(true);
			return t;
		}
	});

	public interface PollDSACallback {
		void pollStarting(String address, int pollRef);

		void pollCancelled(String address, int pollRef);

		void pollComplete(String address, int pollRef, boolean success);
	}

	/** One batch of polls; forwards to the caller's callback until stopped. */
	private static class Batch implements PollDSACallback {
		private final PollDSACallback target;
		private volatile boolean stopped;

		Batch(PollDSACallback target) {
			this.target = target;
		}

		public void pollStarting(String address, int pollRef) {
			if (!stopped) target.pollStarting(address, pollRef);
		}

		public void pollCancelled(String address, int pollRef) {
			if (!stopped) target.pollCancelled(address, pollRef);
		}

		public void pollComplete(String address, int pollRef, boolean success) {
			if (!stopped) target.pollComplete(address, pollRef, success);
		}
	}

	/** Starts one poll per address and returns the handle for stopChecks. */
	public static PollDSACallback check(Set<String> addresses, PollDSACallback callback) {
		final Batch batch = new Batch(callback);
		for (final String address : addresses.toArray(new String[0])) {
			final int ref = pollCounter.incrementAndGet();
			Thread t = new Thread(new Runnable() {
				public void run() {
					poll(batch, address, ref);
				}
			}, "PollDSAs " + address);
			t.setDaemon(true);
			t.start();
		}
		return batch;
	}

	/** No further callbacks are delivered for the batch; null is ignored. */
	public static void stopChecks(PollDSACallback handle) {
		if (handle instanceof Batch) {
			((Batch) handle).stopped = true;
		}
	}

	private static void poll(final Batch batch, final String address, final int ref) {
		final AtomicBoolean done = new AtomicBoolean();
		final LDAPConnection[] conn = new LDAPConnection[1];
		batch.pollStarting(address, ref);
		timer.schedule(new Runnable() {
			public void run() {
				if (done.compareAndSet(false, true)) {
					synchronized (conn) {
						if (conn[0] != null) conn[0].close();
					}
					// the callbacks may take long (they may bind), so they leave the timer thread
					Thread t = new Thread(new Runnable() {
						public void run() {
							batch.pollCancelled(address, ref);
							batch.pollComplete(address, ref, false);
						}
					}, "PollDSAs timeout " + address);
					t.setDaemon(true);
					t.start();
				}
			}
		}, TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

		boolean success = false;
		try {
			LDAPURL url = new LDAPURL(address);
			LDAPConnectionOptions options = new LDAPConnectionOptions();
			options.setConnectTimeoutMillis(TIMEOUT_MILLIS);
			options.setResponseTimeoutMillis(TIMEOUT_MILLIS);
			LDAPConnection c;
			if ("ldaps".equalsIgnoreCase(url.getScheme())) {
				// only reachability is checked, no credentials are sent
				SSLUtil ssl = new SSLUtil(new TrustAllTrustManager());
				c = new LDAPConnection(ssl.createSSLSocketFactory(), options);
			} else {
				c = new LDAPConnection(options);
			}
			synchronized (conn) {
				conn[0] = c;
			}
			if (!done.get()) {
				c.connect(url.getHost(), url.getPort(), TIMEOUT_MILLIS);
				RootDSE rootDSE = c.getRootDSE();
				success = rootDSE != null;
			}
		} catch (Exception e) {
			success = false;
		} finally {
			synchronized (conn) {
				if (conn[0] != null) conn[0].close();
			}
		}
		if (done.compareAndSet(false, true)) {
			batch.pollComplete(address, ref, success);
		}
	}
}
