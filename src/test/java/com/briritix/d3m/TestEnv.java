package com.briritix.d3m;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.standin.StandInDSA;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;

/** Test fixture: a temporary per-user folder, stand-in servers on free ports, and SWT event pumping. */
public final class TestEnv {
	public static final File HOME;
	static {
		try {
			HOME = Files.createTempDirectory("d3m-home").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("briritix.home", HOME.getAbsolutePath());
	}

	private TestEnv() {
	}

	public static Display display() {
		return Display.getDefault();
	}

	/** A stand-in directory server in a temporary folder. */
	public static final class Server {
		public final File dir;
		public final int port;
		public final String name, dsaDn, managerDn, password, context;

		Server(String name) throws IOException {
			this.name = name;
			this.dir = Files.createTempDirectory("dsa-" + name).toFile();
			try (ServerSocket s = new ServerSocket(0)) {
				this.port = s.getLocalPort();
			}
			this.dsaDn = "cn=" + name + ",o=test";
			this.managerDn = "cn=manager,o=" + name;
			this.password = "secret-" + name;
			this.context = "o=" + name;
			StandInDSA.createServer(dir, dsaDn, port, managerDn, password, context);
		}

		public Server start() throws Exception {
			Process p = new ProcessBuilder(BriritixUtil.d3ExecPathStr, "-D", dir.getAbsolutePath()).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("server " + name + " did not start");
			}
			return this;
		}

		public void stop() {
			Briritix.stopServer(new File(dir, "dsa.pid").getAbsolutePath());
		}

		public String address() {
			return "ldap://127.0.0.1:" + port;
		}

		/** A managed, local bind profile for this server with the manager's credentials. */
		public BindProfile profile() throws Exception {
			BindProfile bp = new BindProfile();
			bp.setDisplayName(name);
			bp.setManaged(true);
			bp.setManagedOnLocalSystem(true);
			bp.setBindType(BindProfile.BindType.SIMPLE);
			bp.setBindDN(new DN(managerDn));
			bp.setPassword(password);
			bp.setBindProfileAddress(new BindProfileAddress(address()));
			bp.setKnownDsaDN(new DN(dsaDn));
			bp.setKnownDsaPA(new PresentationAddress(address()));
			bp.setDsadir(dir.getAbsolutePath());
			return bp;
		}
	}

	public static Server newServer(String name) throws IOException {
		return new Server(name);
	}

	/** Runs the event loop until the condition holds; fails after the timeout. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		Display d = display();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			if (!d.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** Runs the event loop for a while. */
	public static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() > end, millis + 1000);
	}

	/** When a new shell whose text starts with title opens (e.g. a modal dialog), hands it to action. */
	public static void whenShellOpens(String title, Consumer<Shell> action) {
		Display d = display();
		d.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) {
					if (!s.isDisposed() && s.isVisible() && s.getText() != null && s.getText().startsWith(title)) {
						action.accept(s);
						return;
					}
				}
				d.timerExec(50, this);
			}
		});
	}

	/** The first button under c whose text, trimmed and without '&', equals text. */
	public static Button button(Composite c, String text) {
		for (Control k : c.getChildren()) {
			if (k instanceof Button && ((Button) k).getText().replace("&", "").trim().equals(text)) {
				return (Button) k;
			}
			if (k instanceof Composite) {
				Button b = button((Composite) k, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Every control of this type under c, in creation order. */
	public static <T extends Control> List<T> all(Composite c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Control k : c.getChildren()) {
			if (type.isInstance(k)) {
				out.add(type.cast(k));
			}
			if (k instanceof Composite) {
				out.addAll(all((Composite) k, type));
			}
		}
		return out;
	}

	/** Presses the button as a user would. */
	public static void press(Button b) {
		if (!b.isEnabled()) {
			throw new AssertionError("the button " + b.getText() + " is disabled");
		}
		if ((b.getStyle() & (org.eclipse.swt.SWT.CHECK | org.eclipse.swt.SWT.RADIO)) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Starts the console as main does (D3MApp.main) on the temporary per-user folder, runs script on the
	 * UI thread once the main window has loaded its bind profiles, then closes every window so that main
	 * returns. A failure inside the script is rethrown here.
	 */
	public static void runConsole(Consumer<DSAWindow> script) throws Exception {
		final Throwable[] failure = new Throwable[1];
		display().asyncExec(() -> {
			try {
				waitUntil(() -> D3MApp.dsaWindow() != null, 20000);
				pump(300);
				script.accept(D3MApp.dsaWindow());
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				for (Shell s : display().getShells()) {
					if (!s.isDisposed() && s.getParent() != null) {
						s.dispose();
					}
				}
				if (D3MApp.dsaWindow() != null && !D3MApp.dsaWindow().isDisposed()) {
					D3MApp.dsaWindow().close(false);
				}
			}
		});
		D3MApp.main(new String[0]);
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}
}
