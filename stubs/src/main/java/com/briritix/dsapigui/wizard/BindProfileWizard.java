// Stand-in for the maker's absent directory GUI library: the wizard that makes a new bind profile, or an edited copy of an existing one (address, bind type and credentials, the DSA's DN and address, and for a managed local server its folder and service); it neither adds nor saves the result.
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.service2.ServiceUtils;
import com.briritix.swt.IPasswordProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BindProfileWizard extends Wizard {
	/** The profile being edited: a copy of the existing one, or a new one. */
	private final BindProfile work;
	private final boolean storeHasPassphrase;
	private final IPasswordProvider passwordProvider;
	private BindProfile result;

	private ServerPage serverPage;
	private AuthPage authPage;
	private DsaPage dsaPage;

	/**
	 * existing (may be null) is copied and never changed. storeHasPassphrase says whether the
	 * profile store is protected, so that passwords may be kept; passwordProvider supplies
	 * passphrases of identity files. The flags and the other two arguments are not used here.
	 */
	public BindProfileWizard(boolean showManageOptions, BindProfile existing, boolean storeHasPassphrase,
			IPasswordProvider passwordProvider, Object unused1, Object unused2, boolean allowManaged) {
		this.work = existing == null ? new BindProfile() : new BindProfile(existing);
		if (existing == null) {
			work.setManaged(true);
		}
		this.storeHasPassphrase = storeHasPassphrase;
		this.passwordProvider = passwordProvider;
		setWindowTitle(existing == null ? "New Bind Profile" : "Modify Bind Profile");
	}

	/** The new profile after Finish; null after Cancel. */
	public BindProfile getBindProfile() {
		return result;
	}

	@Override
	public void addPages() {
		serverPage = new ServerPage();
		authPage = new AuthPage();
		dsaPage = new DsaPage();
		addPage(serverPage);
		addPage(authPage);
		addPage(dsaPage);
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == serverPage && !serverPage.managed()) {
			return dsaPage;
		}
		return super.getNextPage(page);
	}

	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		if (page == dsaPage && !serverPage.managed()) {
			return serverPage;
		}
		return super.getPreviousPage(page);
	}

	@Override
	public boolean canFinish() {
		return serverPage.isPageComplete() && (!serverPage.managed() || authPage.isPageComplete())
				&& dsaPage.isPageComplete();
	}

	@Override
	public boolean performCancel() {
		result = null;
		return true;
	}

	@Override
	public boolean performFinish() {
		BindProfile bp = new BindProfile(work);
		try {
			fill(bp, keepPasswords());
		} catch (Exception e) {
			IWizardPage p = getContainer().getCurrentPage();
			((WizardPage) p).setErrorMessage(e.getMessage());
			return false;
		}
		result = bp;
		return true;
	}

	private boolean keepPasswords() {
		return storeHasPassphrase && BriritixBindProfiles.hasPassphrase();
	}

	/** Puts the pages' values into bp; passwords only when keep. */
	private void fill(BindProfile bp, boolean keep) throws Exception {
		bp.setDisplayName(serverPage.nameText.getText().trim());
		bp.setBindProfileAddress(serverPage.address());
		boolean managed = serverPage.managed();
		bp.setManaged(managed);
		BindProfile.BindType type = managed ? authPage.bindType() : BindProfile.BindType.ANONYMOUS;
		bp.setBindType(type);
		bp.setPassword(null);
		bp.setIdentityPassphrase(null);
		if (type == BindProfile.BindType.SIMPLE) {
			bp.setBindDN(new DN(authPage.bindDnText.getText().trim()));
			if (keep) {
				bp.setPassword(authPage.passwordText.getText());
			}
		} else if (type == BindProfile.BindType.STRONG) {
			String file = new File(authPage.identityText.getText().trim()).getAbsolutePath();
			String pass = identityPassphrase(file);
			bp.setIdentityFile(file);
			bp.setUserDN(new DN(identitySubject(file, pass)));
			if (keep) {
				bp.setIdentityPassphrase(pass);
			}
		}
		bp.setKnownDsaDN(new DN(dsaPage.dsaDnText.getText().trim()));
		bp.setKnownDsaPA(new PresentationAddress(dsaPage.paText.getText().trim()));
		boolean local = managed && dsaPage.localButton.getSelection();
		bp.setManagedOnLocalSystem(local);
		bp.setDsadir(local ? new File(dsaPage.dirText.getText().trim()).getAbsolutePath() : null);
		String svc = dsaPage.serviceText.getText().trim();
		bp.setServiceName(local && !svc.isEmpty() ? svc : null);
	}

	/** The passphrase entered, else the password provider's for the file. */
	private String identityPassphrase(String file) {
		String pass = authPage.passphraseText.getText();
		if (pass.isEmpty() && passwordProvider != null) {
			String p = passwordProvider.getPassword(new File(file));
			pass = p == null ? "" : p;
		}
		return pass;
	}

	/** The subject of the identity's certificate (RFC 2253 text). */
	private static String identitySubject(String file, String pass) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pass.toCharArray());
		} catch (Exception e) {
			throw new Exception("Cannot open the identity " + file + " (wrong passphrase?)", e);
		}
		for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
			String alias = en.nextElement();
			if (ks.isKeyEntry(alias) && ks.getCertificate(alias) instanceof X509Certificate) {
				return ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName();
			}
		}
		throw new Exception("The identity " + file + " holds no key with a certificate");
	}

	/** Connects with the entered address and credentials and fills in what the server says of itself. */
	private void readFromServer() {
		final BindProfile probe = new BindProfile(work);
		try {
			fillForProbe(probe);
		} catch (Exception e) {
			dsaPage.setErrorMessage(e.getMessage());
			return;
		}
		final Object[] got = new Object[4];
		try {
			runInBackground(monitor -> {
				monitor.beginTask("Connecting to " + probe.getBindProfileAddress(), IProgressMonitor.UNKNOWN);
				BriritixDirectorySession s = null;
				try {
					s = probe.bind(new CommonArgs()).session;
					got[0] = s.getDirectoryServerDN();
					com.unboundid.ldap.sdk.LDAPConnection c = s.getConnection();
					com.unboundid.ldap.sdk.Entry e = c == null ? null
							: c.getEntry(BriritixDirectorySession.CONFIG_DN, "presentationAddress");
					got[1] = e == null ? null : e.getAttributeValue("presentationAddress");
					got[2] = s.getBriritixDsaDir();
					got[3] = s.isServerOnLocalSystem();
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				} finally {
					if (s != null) {
						s.unbind();
					}
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause() != null ? e.getCause() : e;
			dsaPage.setErrorMessage("Could not read the directory server's details: " + c.getMessage());
			return;
		} catch (InterruptedException e) {
			return;
		}
		if (got[0] == null) {
			dsaPage.setErrorMessage("The directory server at " + probe.getBindProfileAddress() + " does not say its DN");
			return;
		}
		dsaPage.dsaDnText.setText(got[0].toString());
		dsaPage.paText.setText(got[1] != null ? (String) got[1] : probe.getBindProfileAddress().toString());
		if (serverPage.managed() && Boolean.TRUE.equals(got[3]) && got[2] != null) {
			dsaPage.localButton.setSelection(true);
			dsaPage.dirText.setText((String) got[2]);
		}
		dsaPage.validate();
	}

	/** Runs work on a background thread while the dialog stays drawn; the wizard's shell is disabled meanwhile. */
	private void runInBackground(IRunnableWithProgress work) throws InvocationTargetException, InterruptedException {
		Shell sh = getShell();
		sh.setEnabled(false);
		sh.setCursor(sh.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		try {
			ModalContext.run(work, true, new NullProgressMonitor(), sh.getDisplay());
		} finally {
			if (!sh.isDisposed()) {
				sh.setCursor(null);
				sh.setEnabled(true);
			}
		}
	}

	/** Address and credentials for reading the server's details (the password is used, not kept). */
	private void fillForProbe(BindProfile bp) throws Exception {
		if (!serverPage.isPageComplete()) {
			throw new Exception("Enter the server's address first");
		}
		bp.setBindProfileAddress(serverPage.address());
		bp.setManaged(serverPage.managed());
		BindProfile.BindType type = serverPage.managed() ? authPage.bindType() : BindProfile.BindType.ANONYMOUS;
		bp.setBindType(type);
		if (type == BindProfile.BindType.SIMPLE) {
			if (!authPage.isPageComplete()) {
				throw new Exception("Complete the authentication details first");
			}
			bp.setBindDN(new DN(authPage.bindDnText.getText().trim()));
			bp.setPassword(authPage.passwordText.getText());
		} else if (type == BindProfile.BindType.STRONG) {
			if (!authPage.isPageComplete()) {
				throw new Exception("Complete the authentication details first");
			}
			String file = new File(authPage.identityText.getText().trim()).getAbsolutePath();
			bp.setIdentityFile(file);
			bp.setIdentityPassphrase(identityPassphrase(file));
		}
	}

	private static Text text(Composite c, String label, String value, int style, int span) {
		new Label(c, SWT.NONE).setText(label);
		Text t = new Text(c, SWT.BORDER | style);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
		t.setText(value == null ? "" : value);
		return t;
	}

	private static boolean validDN(String s) {
		try {
			new DN(s.trim());
			return !s.trim().isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	// ---- The pages --------------------------------------------------------------------------

	private class ServerPage extends WizardPage {
		Text nameText;
		Text hostText;
		Text portText;
		Button managedButton;

		ServerPage() {
			super("BindProfileServerPage");
			setTitle("Directory Server");
			setDescription("Name the bind profile and give the address of the directory server");
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(2, false));
			setControl(c);
			BindProfileAddress a = work.getBindProfileAddress();
			nameText = text(c, "Display name:", work.getDisplayName(), 0, 1);
			hostText = text(c, "Host name:", a == null ? "localhost" : a.getHost(), 0, 1);
			portText = text(c, "Port:", a == null ? "389" : Integer.toString(a.getPort()), 0, 1);
			managedButton = new Button(c, SWT.CHECK);
			managedButton.setText("Managed: bind with credentials to manage this directory server");
			managedButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			managedButton.setSelection(work.isManaged());
			ModifyListener v = e -> validate();
			nameText.addModifyListener(v);
			hostText.addModifyListener(v);
			portText.addModifyListener(v);
			managedButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
					if (dsaPage != null && dsaPage.localButton != null) {
						dsaPage.validate();
					}
				}
			});
			validate();
		}

		boolean managed() {
			return managedButton == null ? work.isManaged() : managedButton.getSelection();
		}

		BindProfileAddress address() throws Exception {
			return new BindProfileAddress("ldap://" + hostText.getText().trim() + ":" + Integer.parseInt(portText.getText().trim()));
		}

		void validate() {
			String err = null;
			if (nameText.getText().trim().isEmpty()) {
				err = "Enter a display name for the bind profile";
			} else if (!hostText.getText().trim().matches("[A-Za-z0-9.:_-]+")) {
				err = "Enter the host name of the directory server";
			} else {
				try {
					int p = Integer.parseInt(portText.getText().trim());
					if (p < 1 || p > 65535) {
						err = "Enter a port number between 1 and 65535";
					} else {
						address();
					}
				} catch (NumberFormatException e) {
					err = "Enter a port number between 1 and 65535";
				} catch (Exception e) {
					err = "The address is not valid: " + e.getMessage();
				}
			}
			setErrorMessage(err);
			setPageComplete(err == null);
		}
	}

	private class AuthPage extends WizardPage {
		Button anonymousButton;
		Button simpleButton;
		Button strongButton;
		Text bindDnText;
		Text passwordText;
		Text identityText;
		Button browseButton;
		Text passphraseText;

		AuthPage() {
			super("BindProfileAuthPage");
			setTitle("Authentication");
			setDescription("Choose how to bind to the directory server");
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(1, false));
			setControl(c);
			anonymousButton = new Button(c, SWT.RADIO);
			anonymousButton.setText("Anonymous");
			simpleButton = new Button(c, SWT.RADIO);
			simpleButton.setText("Simple: a bind DN and password");
			Group sg = new Group(c, SWT.NONE);
			sg.setLayout(new GridLayout(2, false));
			sg.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			bindDnText = text(sg, "Bind DN:", work.getBindDN() == null ? "" : work.getBindDN().toString(), 0, 1);
			passwordText = text(sg, "Password:", work.getPassword(), SWT.PASSWORD, 1);
			strongButton = new Button(c, SWT.RADIO);
			strongButton.setText("Strong: an X.509 identity (PKCS#12 file)");
			Group tg = new Group(c, SWT.NONE);
			tg.setLayout(new GridLayout(3, false));
			tg.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			identityText = text(tg, "Identity file:", work.getIdentityFile(), 0, 1);
			browseButton = new Button(tg, SWT.PUSH);
			browseButton.setText("Browse...");
			browseButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
					fd.setFilterExtensions(new String[] { "*.p12;*.pfx", "*" });
					fd.setFilterNames(new String[] { "PKCS#12 identities", "All files" });
					String f = fd.open();
					if (f != null) {
						identityText.setText(f);
					}
				}
			});
			passphraseText = text(tg, "Passphrase:", work.getIdentityPassphrase(), SWT.PASSWORD, 2);
			Label note = new Label(c, SWT.WRAP);
			GridData nd = new GridData(SWT.FILL, SWT.TOP, true, false);
			nd.widthHint = 420;
			note.setLayoutData(nd);
			if (!keepPasswords()) {
				note.setText("The bind-profile store has no passphrase, so passwords and passphrases are not kept "
						+ "in the profile; they are only used to read the server's details in this wizard.");
			}
			BindProfile.BindType t = work.getBindType();
			anonymousButton.setSelection(t == BindProfile.BindType.ANONYMOUS);
			simpleButton.setSelection(t == null || t == BindProfile.BindType.SIMPLE);
			strongButton.setSelection(t == BindProfile.BindType.STRONG);
			SelectionAdapter sl = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			};
			anonymousButton.addSelectionListener(sl);
			simpleButton.addSelectionListener(sl);
			strongButton.addSelectionListener(sl);
			ModifyListener v = e -> validate();
			bindDnText.addModifyListener(v);
			passwordText.addModifyListener(v);
			identityText.addModifyListener(v);
			passphraseText.addModifyListener(v);
			validate();
		}

		BindProfile.BindType bindType() {
			if (strongButton.getSelection()) {
				return BindProfile.BindType.STRONG;
			}
			return simpleButton.getSelection() ? BindProfile.BindType.SIMPLE : BindProfile.BindType.ANONYMOUS;
		}

		void validate() {
			BindProfile.BindType t = bindType();
			bindDnText.setEnabled(t == BindProfile.BindType.SIMPLE);
			passwordText.setEnabled(t == BindProfile.BindType.SIMPLE);
			identityText.setEnabled(t == BindProfile.BindType.STRONG);
			browseButton.setEnabled(t == BindProfile.BindType.STRONG);
			passphraseText.setEnabled(t == BindProfile.BindType.STRONG);
			String err = null;
			if (t == BindProfile.BindType.SIMPLE && !validDN(bindDnText.getText())) {
				err = "Enter a valid bind DN";
			} else if (t == BindProfile.BindType.STRONG) {
				File f = new File(identityText.getText().trim());
				if (identityText.getText().trim().isEmpty()) {
					err = "Choose the identity file";
				} else if (!f.isFile()) {
					err = "The identity file does not exist";
				}
			}
			setErrorMessage(err);
			String warn = null;
			if (err == null && t == BindProfile.BindType.SIMPLE && passwordText.getText().isEmpty() && keepPasswords()) {
				warn = "With no password kept, the profile cannot bind until one is given";
			}
			setMessage(warn, warn == null ? IMessageProvider.NONE : IMessageProvider.WARNING);
			setPageComplete(err == null);
		}
	}

	private class DsaPage extends WizardPage {
		Text dsaDnText;
		Text paText;
		Button localButton;
		Text dirText;
		Button dirButton;
		Text serviceText;

		DsaPage() {
			super("BindProfileDsaPage");
			setTitle("Directory Server Details");
			setDescription("Give the directory server's DN and presentation address, or read them from the server");
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(3, false));
			setControl(c);
			dsaDnText = text(c, "Directory server DN:", work.getKnownDsaDN() == null ? "" : work.getKnownDsaDN().toString(), 0, 2);
			paText = text(c, "Presentation address:", work.getKnownDsaPA() == null ? "" : work.getKnownDsaPA().toString(), 0, 2);
			new Label(c, SWT.NONE);
			Button read = new Button(c, SWT.PUSH);
			read.setText("Read from Server");
			read.setToolTipText("Connect to the server's address and read its DN and presentation address");
			read.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			read.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					readFromServer();
				}
			});
			localButton = new Button(c, SWT.CHECK);
			localButton.setText("The directory server runs on this system (it can be started and stopped here)");
			localButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			localButton.setSelection(work.isManagedOnLocalSystem());
			dirText = text(c, "Server folder:", work.getDsadir(), 0, 1);
			dirButton = new Button(c, SWT.PUSH);
			dirButton.setText("Browse...");
			dirButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dd = new DirectoryDialog(getShell());
					dd.setMessage("Choose the directory server's folder");
					String d = dd.open();
					if (d != null) {
						dirText.setText(d);
					}
				}
			});
			serviceText = text(c, "Service name:", work.getServiceName(), 0, 2);
			localButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			});
			ModifyListener v = e -> validate();
			dsaDnText.addModifyListener(v);
			paText.addModifyListener(v);
			dirText.addModifyListener(v);
			serviceText.addModifyListener(v);
			validate();
		}

		@Override
		public void setVisible(boolean visible) {
			// An empty presentation address starts as the bind address.
			if (visible && paText.getText().trim().isEmpty() && serverPage.isPageComplete()) {
				try {
					paText.setText(serverPage.address().toString());
				} catch (Exception e) {
					// left empty
				}
			}
			if (visible) {
				validate();
			}
			super.setVisible(visible);
		}

		void validate() {
			boolean managed = serverPage.managed();
			localButton.setEnabled(managed);
			boolean local = managed && localButton.getSelection();
			dirText.setEnabled(local);
			dirButton.setEnabled(local);
			serviceText.setEnabled(local && ServiceUtils.serviceManagementSupported());
			String err = null;
			if (!validDN(dsaDnText.getText())) {
				err = "Enter the directory server's DN, or read it from the server";
			} else if (paText.getText().trim().isEmpty()) {
				err = "Enter the directory server's presentation address, or read it from the server";
			} else {
				try {
					new PresentationAddress(paText.getText().trim());
				} catch (Exception e) {
					err = "The presentation address is not valid: " + e.getMessage();
				}
			}
			if (err == null && local) {
				if (dirText.getText().trim().isEmpty()) {
					err = "Enter the directory server's folder";
				} else if (!new File(dirText.getText().trim()).isDirectory()) {
					err = "The directory server's folder does not exist";
				}
			}
			setErrorMessage(err);
			setPageComplete(err == null);
		}
	}
}
