// Stand-in for the maker's absent directory GUI library: the wizard that makes a new directory server from the setup template, starts it, and adds and saves its managed bind profile; as a shadow it also sets up shadowing from the shadowed server, as a failover mirror it only makes the server.
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMType;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapi.config.Schema;
import com.briritix.dsapi.config.ShadowManager;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.service2.D3ServiceManagement;
import com.briritix.service2.ServiceUtils;
import com.briritix.standin.StandInDSA;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DSASetupWizard extends Wizard {
	/** Follows "<how authentication will be set up>. " in the shadow agreement summary. */
	public static final String USE_D3M_STR = "These settings can be changed later with this management console.";

	/** The one template the stand-in server provides (com/briritix/standin/template.ldif). */
	private static final String SETUP_TEMPLATE = "dsa-setup";

	private final DN knownDsaToShadow;
	private final BriritixDirectorySession shadowedSession;
	private final List<String> templates = new ArrayList<String>();
	private final boolean isMirror;

	private SetupPage page;
	private BindProfile newBindProfile;

	/**
	 * Null knownDsaToShadow: a new server; with a session: a shadow of that DSA; with no session: a
	 * failover mirror of it (the caller adds the mirror to the group).
	 */
	public DSASetupWizard(DN knownDsaToShadow, BriritixDirectorySession shadowedSession, List<String> templateNames) {
		this.knownDsaToShadow = knownDsaToShadow;
		this.shadowedSession = shadowedSession;
		this.isMirror = knownDsaToShadow != null && shadowedSession == null;
		if (templateNames != null) {
			for (String t : templateNames) {
				if (templatePresent(t)) {
					templates.add(t);
				}
			}
		}
		if (templates.isEmpty() && templatePresent(SETUP_TEMPLATE)) {
			templates.add(SETUP_TEMPLATE);
		}
		setWindowTitle(knownDsaToShadow == null ? "New Directory Server"
				: isMirror ? "New Failover Mirror Directory Server" : "New Shadow Directory Server");
	}

	/** Null when at least one of the named setup templates is present, otherwise the reason. */
	public static String anyTemplatesPresent(List<String> templateNames) {
		if (templateNames != null) {
			for (String t : templateNames) {
				if (templatePresent(t)) {
					return null;
				}
			}
		}
		return "None of the directory server setup templates " + (templateNames == null ? "[]" : templateNames)
				+ " is installed, so no directory server can be created.";
	}

	private static boolean templatePresent(String name) {
		return SETUP_TEMPLATE.equals(name) && StandInDSA.class.getResource("template.ldif") != null;
	}

	/** The new server's managed bind profile (already added to the bind-profile list and saved). */
	public BindProfile getNewBindProfile() {
		return newBindProfile;
	}

	@Override
	public void addPages() {
		page = new SetupPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		final Settings s = page.settings();
		try {
			runInBackground(new IRunnableWithProgress() {
				public void run(org.eclipse.core.runtime.IProgressMonitor monitor) throws InvocationTargetException {
					try {
						newBindProfile = setUp(s, monitor);
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause() != null ? e.getCause() : e;
			page.setMessage(null);
			page.setErrorMessage(c.getMessage() != null ? c.getMessage() : c.toString());
			return false;
		} catch (InterruptedException e) {
			page.setErrorMessage("Interrupted");
			return false;
		}
		return true;
	}

	/** Runs work on a background thread while the dialog stays drawn; the wizard's shell is disabled meanwhile. */
	private void runInBackground(IRunnableWithProgress work) throws InvocationTargetException, InterruptedException {
		final Shell sh = getShell();
		sh.setEnabled(false);
		sh.setCursor(sh.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		try {
			// Each step is shown as the page's message.
			ModalContext.run(work, true, new NullProgressMonitor() {
				@Override
				public void subTask(final String name) {
					sh.getDisplay().asyncExec(() -> {
						if (page.getControl() != null && !page.getControl().isDisposed()) {
							page.setMessage(name + " ...");
						}
					});
				}
			}, sh.getDisplay());
		} finally {
			if (!sh.isDisposed()) {
				sh.setCursor(null);
				sh.setEnabled(true);
			}
		}
	}

	// ---- The work --------------------------------------------------------------------------

	/** What the page collected. */
	private static class Settings {
		String template;
		String displayName;
		DN dsaDN;
		DN namingContext;
		String host;
		int port;
		File dir;
		String serviceName;
		DN managerDN;
		String password;
	}

	private BindProfile setUp(Settings s, org.eclipse.core.runtime.IProgressMonitor monitor) throws Exception {
		monitor.beginTask("Creating the directory server", 5);
		if (!portFree(s.port)) {
			throw new IOException("Port " + s.port + " is already in use");
		}
		File[] inDir = s.dir.listFiles();
		if (inDir != null && inDir.length > 0) {
			throw new IOException("The folder " + s.dir + " is not empty");
		}
		PresentationAddress pa = new PresentationAddress(
				Collections.singletonList(new NetworkAddress(NetworkAddress.Type.LDAP, s.host, s.port)));

		monitor.subTask("Making the server's folder from the template");
		StandInDSA.createServer(s.dir, s.dsaDN.toString(), s.port, s.managerDN.toString(), s.password,
				s.namingContext.toString());
		monitor.worked(1);

		monitor.subTask("Starting the directory server");
		if (s.serviceName != null && ServiceUtils.serviceManagementSupported()) {
			D3ServiceManagement.fixService(s.serviceName, s.displayName, s.dir.getAbsolutePath(), pa.toString());
			if (!D3ServiceManagement.startService(s.serviceName)) {
				throw new IOException("Unable to start " + ServiceUtils.getServiceDescription() + " " + s.serviceName);
			}
		} else {
			startServer(s.dir);
		}
		monitor.worked(1);

		monitor.subTask("Adding the bind profile");
		BindProfile bp = new BindProfile();
		bp.setDisplayName(s.displayName);
		bp.setBindProfileAddress(new BindProfileAddress("ldap://" + s.host + ":" + s.port));
		bp.setManaged(true);
		bp.setManagedOnLocalSystem(true);
		bp.setBindType(BindProfile.BindType.SIMPLE);
		bp.setBindDN(s.managerDN);
		bp.setKnownDsaDN(s.dsaDN);
		bp.setKnownDsaPA(pa);
		bp.setAP(new AccessPoint(s.dsaDN, pa));
		bp.setDsadir(s.dir.getAbsolutePath());
		bp.setServiceName(s.serviceName);
		// The password is only kept in a store that is protected by a passphrase.
		BindProfile withPassword = new BindProfile(bp);
		withPassword.setPassword(s.password);
		if (BriritixBindProfiles.hasPassphrase()) {
			bp.setPassword(s.password);
		}
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		if (bpl == null) {
			throw new IOException("The bind profiles are not loaded");
		}
		bpl.makeNameUnique(bp);
		bpl.addProfile(bp);
		bpl.saveConfiguration();
		monitor.worked(1);

		BriritixDirectorySession created = withPassword.bind(new CommonArgs()).session;
		try {
			// The server's configured address becomes the one entered (it listens at its port).
			LDAPConnection c = created.getConnection();
			Entry config = c.getEntry(StandInDSA.CONFIG_DN, "presentationAddress");
			if (config != null && !pa.toString().equals(config.getAttributeValue("presentationAddress"))) {
				c.modify(StandInDSA.CONFIG_DN, new Modification(ModificationType.REPLACE, "presentationAddress", pa.toString()));
			}
			monitor.worked(1);
			if (knownDsaToShadow != null && !isMirror) {
				monitor.subTask("Setting up shadowing from " + knownDsaToShadow);
				setUpShadowing(created, s.dsaDN, pa);
			}
		} finally {
			created.unbind();
		}
		monitor.worked(1);
		return bp;
	}

	/** Runs the server launcher (-D dir); it exits 0 once the server listens. */
	private static void startServer(File dir) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(BriritixUtil.d3ExecPathStr, "-D", dir.getAbsolutePath());
		pb.redirectErrorStream(true);
		// The server left running may hold the launcher's output open, so it goes to a file, not a pipe.
		File output = File.createTempFile("dsa-start", ".txt");
		try {
			pb.redirectOutput(output);
			Process p = pb.start();
			p.getOutputStream().close();
			int rc = p.waitFor();
			if (rc != 0) {
				String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim();
				throw new IOException("Starting the directory server returned with the exit code <" + rc + ">"
						+ (text.isEmpty() ? "" : ": " + text));
			}
		} finally {
			output.delete();
		}
	}

	private static boolean portFree(int port) {
		try (ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Makes the new server a consumer of every naming context of the shadowed server: on the new
	 * server a peer entry for the supplier, a database and a consumer agreement per context; on
	 * the shadowed server a peer entry for the new server and a matching supplier agreement,
	 * which is then asked for a total update.
	 */
	private void setUpShadowing(BriritixDirectorySession consumer, DN newDsaDN, PresentationAddress newPA) throws Exception {
		ConfigManager ccm = consumer.initConfigManager();
		ccm.loadConfigObject(ConfigManager.ConfigObjectClass.ALL_CONFIG);
		ConfigManager scm = shadowedSession.getConfigManager();
		if (scm == null) {
			scm = shadowedSession.initConfigManager();
			scm.loadConfigObject(ConfigManager.ConfigObjectClass.ALL_CONFIG);
		}
		PresentationAddress supplierPA = supplierPA(scm);
		PeerAuthData none = new PeerAuthData(PeerAuthMode.None, null);

		if (ccm.getPeerManager().get(knownDsaToShadow) == null) {
			ccm.getPeerManager().create(knownDsaToShadow, supplierPA, none, none);
		}
		if (scm.getPeerManager().get(newDsaDN) == null) {
			scm.getPeerManager().create(newDsaDN, newPA, none, none);
		}

		ShadowManager csm = ccm.getShadowManager();
		ShadowManager ssm = scm.getShadowManager();
		int n = 0;
		for (DN prefix : shadowablePrefixes()) {
			n++;
			int id = 1;
			while (true) {
				int a = csm.newAgreementID(knownDsaToShadow, id);
				int b = ssm.newAgreementID(newDsaDN, a);
				if (a == b) {
					id = a;
					break;
				}
				id = b;
			}
			String gdamName = "shadow" + n;
			while (gdamNameUsed(ccm, gdamName)) {
				gdamName = gdamName + "x";
			}
			GDAMEntry gdam = ccm.getGdamManager().create(gdamName, gdamName, GDAMType.defaultGDAMType);

			ConsumerAgreement ca = csm.create(knownDsaToShadow, id, 1, prefix, Boolean.TRUE, gdam.getDN(), Boolean.TRUE);
			ca.setOnChange(Boolean.TRUE);
			ca.commit();

			SupplierAgreement sa = ssm.create(newDsaDN, id, 1, prefix, Boolean.TRUE);
			sa.setOnChange(Boolean.TRUE);
			sa.commit();
			sa.forceUpdate(null, true);
		}
		consumer.loadBriritixInfo();
	}

	private static boolean gdamNameUsed(ConfigManager cm, String name) {
		for (GDAMEntry g : cm.getGdamManager().get().values()) {
			if (name.equalsIgnoreCase(g.getName())) {
				return true;
			}
		}
		return false;
	}

	private PresentationAddress supplierPA(ConfigManager scm) {
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		BindProfile sbp = bpl == null ? null : bpl.getProfile(knownDsaToShadow);
		if (sbp != null && sbp.getKnownDsaPA() != null) {
			return sbp.getKnownDsaPA();
		}
		return scm.getConfigEntry() == null ? null : scm.getConfigEntry().getPA();
	}

	/** The shadowed server's naming contexts, without the configuration subtree. */
	private List<DN> shadowablePrefixes() {
		List<DN> out = new ArrayList<DN>();
		if (shadowedSession == null || shadowedSession.getNamingContexts() == null) {
			return out;
		}
		for (DN dn : shadowedSession.getNamingContexts()) {
			if (!isConfigDN(dn)) {
				out.add(dn);
			}
		}
		return out;
	}

	private static boolean isConfigDN(DN dn) {
		if (Schema.d3ConfigDN != null) {
			return dn.equals(Schema.d3ConfigDN);
		}
		return dn.toString().equalsIgnoreCase(StandInDSA.CONFIG_DN);
	}

	// ---- The page --------------------------------------------------------------------------

	private class SetupPage extends WizardPage {
		private Combo templateCombo;
		private Text nameText;
		private Text dsaDnText;
		private Text contextText;
		private Text hostText;
		private Text portText;
		private Text dirText;
		private Text serviceText;
		private Text managerText;
		private Text passwordText;
		private Text confirmText;
		private boolean managerEdited;
		private boolean dirEdited;

		SetupPage() {
			super("DSASetupPage");
			setTitle(DSASetupWizard.this.getWindowTitle());
			setDescription(knownDsaToShadow == null ? "Enter the details of the new directory server"
					: isMirror ? "Enter the details of the new failover mirror of " + knownDsaToShadow
							: "Enter the details of the new directory server that will shadow " + knownDsaToShadow);
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(3, false));
			setControl(c);

			label(c, "Template:");
			templateCombo = new Combo(c, SWT.READ_ONLY);
			for (String t : templates) {
				templateCombo.add(t);
			}
			if (!templates.isEmpty()) {
				templateCombo.select(0);
			}
			templateCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

			int port = freePort();
			String cn = "dsa" + port;
			DN context = defaultNamingContext();
			String contextText0 = context == null ? "o=Example" : context.toString();

			nameText = text(c, "Display name:", knownDsaToShadow == null ? "Directory Server " + cn
					: (isMirror ? "Mirror of " : "Shadow of ") + knownDsaToShadow);
			// A shadow's own entries lie outside the shadowed area, whose entries come from the supplier.
			boolean shadow = knownDsaToShadow != null && !isMirror;
			dsaDnText = text(c, "Directory server DN:", "cn=" + cn + (shadow ? "" : "," + contextText0));
			contextText = text(c, "Naming context:", contextText0);
			if (knownDsaToShadow != null && !isMirror) {
				contextText.setEnabled(false);
				contextText.setToolTipText("The shadowed naming contexts are copied from " + knownDsaToShadow);
			}
			hostText = text(c, "Host name:", "localhost");
			portText = text(c, "Port:", Integer.toString(port));

			label(c, "Server folder:");
			dirText = new Text(c, SWT.BORDER);
			dirText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			dirText.setText(defaultDir(cn));
			Button browse = new Button(c, SWT.PUSH);
			browse.setText("Browse...");
			browse.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dd = new DirectoryDialog(getShell());
					dd.setMessage("Choose the folder for the new directory server's files");
					String d = dd.open();
					if (d != null) {
						dirEdited = true;
						dirText.setText(d);
					}
				}
			});

			serviceText = text(c, "Service name:", "");
			if (!ServiceUtils.serviceManagementSupported()) {
				serviceText.setEnabled(false);
				serviceText.setToolTipText("Directory servers are not run as services on this system");
			}
			managerText = text(c, "Manager DN:", "cn=Manager," + (shadow ? dsaDnText.getText() : contextText.getText()));
			passwordText = text(c, "Manager password:", "", SWT.PASSWORD);
			confirmText = text(c, "Confirm password:", "", SWT.PASSWORD);

			dsaDnText.addModifyListener(e -> {
				if (!dirEdited && !dirText.isFocusControl()) {
					String v = dsaDnText.getText().trim();
					int eq = v.indexOf('=');
					int comma = v.indexOf(',');
					String rdn = eq < 0 ? v : v.substring(eq + 1, comma > eq ? comma : v.length());
					dirText.setText(defaultDir(rdn));
				}
			});
			final Text managerBase = shadow ? dsaDnText : contextText;
			managerBase.addModifyListener(e -> {
				if (!managerEdited && !managerText.isFocusControl()) {
					managerText.setText("cn=Manager," + managerBase.getText().trim());
				}
			});
			managerText.addModifyListener(e -> {
				if (managerText.isFocusControl()) {
					managerEdited = true;
				}
			});
			dirText.addModifyListener(e -> {
				if (dirText.isFocusControl()) {
					dirEdited = true;
				}
			});
			ModifyListener v = e -> validate();
			for (Text t : new Text[] { nameText, dsaDnText, contextText, hostText, portText, dirText, serviceText,
					managerText, passwordText, confirmText }) {
				t.addModifyListener(v);
			}
			validate();
		}

		private void label(Composite c, String s) {
			new Label(c, SWT.NONE).setText(s);
		}

		private Text text(Composite c, String label, String value) {
			return text(c, label, value, 0);
		}

		private Text text(Composite c, String label, String value, int style) {
			label(c, label);
			Text t = new Text(c, SWT.BORDER | style);
			t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			t.setText(value);
			return t;
		}

		private void validate() {
			setErrorMessage(problem());
			setPageComplete(getErrorMessage() == null);
		}

		private String problem() {
			if (templates.isEmpty()) {
				return "No directory server setup template is installed";
			}
			if (nameText.getText().trim().isEmpty()) {
				return "Enter a display name for the new directory server";
			}
			String r = dnProblem(dsaDnText, "directory server DN");
			if (r == null) {
				r = dnProblem(contextText, "naming context");
			}
			if (r != null) {
				return r;
			}
			try {
				DN dsa = new DN(dsaDnText.getText().trim());
				BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
				if (bpl != null && bpl.getProfile(dsa) != null) {
					return "There is already a bind profile for " + dsa;
				}
				if (knownDsaToShadow != null && dsa.equals(knownDsaToShadow)) {
					return "The new directory server needs a DN of its own";
				}
			} catch (Exception e) {
				return e.getMessage();
			}
			String host = hostText.getText().trim();
			if (host.isEmpty() || !host.matches("[A-Za-z0-9.:_-]+")) {
				return "Enter the host name of the new directory server";
			}
			int port = port();
			if (port < 1 || port > 65535) {
				return "Enter a port number between 1 and 65535";
			}
			if (dirText.getText().trim().isEmpty()) {
				return "Enter the folder for the new directory server's files";
			}
			File d = new File(dirText.getText().trim());
			if (d.exists() && (!d.isDirectory() || (d.list() != null && d.list().length > 0))) {
				return "The folder " + d + " already exists and is not empty";
			}
			if (serviceText.isEnabled() && !serviceText.getText().trim().isEmpty()
					&& !serviceText.getText().trim().matches("[A-Za-z0-9_.-]+")) {
				return "The service name may hold only letters, digits, '.', '-' and '_'";
			}
			r = dnProblem(managerText, "manager DN");
			if (r != null) {
				return r;
			}
			if (knownDsaToShadow != null && !isMirror) {
				try {
					DN manager = new DN(managerText.getText().trim());
					for (DN prefix : shadowablePrefixes()) {
						if (manager.equals(prefix) || manager.isChildOf(prefix)) {
							return "The manager DN must lie outside the shadowed naming context " + prefix
									+ ", whose entries are copied from the supplier";
						}
					}
				} catch (Exception e) {
					return e.getMessage();
				}
			}
			if (passwordText.getText().isEmpty()) {
				return "Enter the manager's password";
			}
			if (!passwordText.getText().equals(confirmText.getText())) {
				return "The password and its confirmation differ";
			}
			return null;
		}

		private String dnProblem(Text t, String what) {
			String v = t.getText().trim();
			if (v.isEmpty()) {
				return "Enter the " + what;
			}
			try {
				new DN(v);
				return null;
			} catch (Exception e) {
				return "The " + what + " is not a valid DN";
			}
		}

		private int port() {
			try {
				return Integer.parseInt(portText.getText().trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		Settings settings() {
			Settings s = new Settings();
			try {
				s.template = templateCombo.getText();
				s.displayName = nameText.getText().trim();
				s.dsaDN = new DN(dsaDnText.getText().trim());
				s.namingContext = new DN(contextText.getText().trim());
				s.host = hostText.getText().trim();
				s.port = port();
				s.dir = new File(dirText.getText().trim()).getAbsoluteFile();
				String svc = serviceText.getText().trim();
				s.serviceName = serviceText.isEnabled() && !svc.isEmpty() ? svc : null;
				s.managerDN = new DN(managerText.getText().trim());
				s.password = passwordText.getText();
			} catch (Exception e) {
				// validate() has checked every field before Finish is enabled
				throw new IllegalStateException(e);
			}
			return s;
		}
	}

	/** A free port from 3890 up, not used by a known bind profile. */
	private static int freePort() {
		List<Integer> used = new ArrayList<Integer>();
		BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
		if (bpl != null) {
			for (Iterator<BindProfile> it = bpl.iterator(); it.hasNext();) {
				BindProfile bp = it.next();
				if (bp.getBindProfileAddress() != null) {
					used.add(bp.getBindProfileAddress().getPort());
				}
			}
		}
		for (int p = 3890; p < 65535; p++) {
			if (!used.contains(p) && portFree(p)) {
				return p;
			}
		}
		return 3890;
	}

	/** A not yet used folder in the per-user folder's "dsas" folder. */
	private static String defaultDir(String name) {
		String base = name.replaceAll("[^A-Za-z0-9_.-]", "_");
		if (base.isEmpty()) {
			base = "dsa";
		}
		File parent = new File(Briritix.getBriritixDirectory(), "dsas");
		File d = new File(parent, base);
		for (int i = 2; d.exists(); i++) {
			d = new File(parent, base + "-" + i);
		}
		return d.getAbsolutePath();
	}

	/** The shadowed server's first naming context, or for a mirror that of its master, if it can be read. */
	private DN defaultNamingContext() {
		BriritixDirectorySession s = shadowedSession;
		BriritixDirectorySession opened = null;
		try {
			if (s == null && knownDsaToShadow != null) {
				BindProfileList bpl = BriritixBindProfiles.getBindProfileList();
				BindProfile master = bpl == null ? null : bpl.getProfile(knownDsaToShadow);
				if (master != null && master.isManaged() && !master.isPasswordRequired()) {
					opened = master.bind(new CommonArgs()).session;
					s = opened;
				}
			}
			if (s != null && s.getNamingContexts() != null) {
				for (DN dn : s.getNamingContexts()) {
					if (!isConfigDN(dn)) {
						return dn;
					}
				}
			}
		} catch (Exception e) {
			// the master cannot be reached: the user types the naming context
		} finally {
			if (opened != null) {
				opened.unbind();
			}
		}
		return null;
	}
}
