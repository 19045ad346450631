// Stand-in for the maker's absent directory GUI library: the wizard that makes a directory server's X.509 or TLS identity, either a self-signed certificate now (a PKCS#12 file with a passphrase) or a certificate request left in the server's x509 folder, which the "Resume" form completes from the issued certificate.
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.util.Briritix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CreateDsaIdentityWizard extends Wizard {
	private static final String DEFAULT_X509_NAME = "dsaidentity";

	private final BriritixDirectorySession ds;
	private final boolean isTls;
	private final List<BRIRITIX_SUPPORTED_KEY_TYPES> keyTypes = new ArrayList<BRIRITIX_SUPPORTED_KEY_TYPES>();
	/** The deferred identities to complete; null when a new identity is made. */
	private final List<PendingIdentity> pending;
	private final Collection<BRIRITIX_SUPPORTED_KEY_TYPES> installedKeyTypes;

	private CreatePage createPage;
	private ResumePage resumePage;

	private PKCS12Reader generatedP12Reader;
	private String generatedP12Passphrase;
	private boolean enableSaslExternal;
	private boolean alternateInstall;

	/** Makes a new identity of one of keyTypesToCreate (X.509 strong authentication, or TLS when isTls). */
	public CreateDsaIdentityWizard(BriritixDirectorySession ds, Collection<BRIRITIX_SUPPORTED_KEY_TYPES> keyTypesToCreate,
			boolean isTls, Collection<BRIRITIX_SUPPORTED_KEY_TYPES> installedKeyTypes) {
		this.ds = ds;
		this.isTls = isTls;
		this.pending = null;
		this.installedKeyTypes = installedKeyTypes;
		if (keyTypesToCreate != null) {
			for (BRIRITIX_SUPPORTED_KEY_TYPES t : BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
				if (keyTypesToCreate.contains(t)) {
					keyTypes.add(t);
				}
			}
		}
		setWindowTitle(isTls ? "Create TLS Identity" : "Create X.509 Identity");
	}

	/** Completes one of the pending (deferred) identities from the certificate issued for it. */
	public CreateDsaIdentityWizard(BriritixDirectorySession ds, List<PendingIdentity> pending, boolean isTls,
			Collection<BRIRITIX_SUPPORTED_KEY_TYPES> installedKeyTypes) {
		this.ds = ds;
		this.isTls = isTls;
		this.pending = pending == null ? new ArrayList<PendingIdentity>() : pending;
		this.installedKeyTypes = installedKeyTypes;
		setWindowTitle(isTls ? "Resume TLS Identity Creation" : "Resume X.509 Identity Creation");
	}

	@Override
	public void addPages() {
		if (pending == null) {
			createPage = new CreatePage();
			addPage(createPage);
		} else {
			resumePage = new ResumePage();
			addPage(resumePage);
		}
	}

	/** The new identity, or null when a certificate request was left to be completed later. */
	public PKCS12Reader getGeneratedP12Reader() {
		return generatedP12Reader;
	}

	/** The passphrase of the new identity's PKCS#12 file. */
	public String getGeneratedP12Passphrase() {
		return generatedP12Passphrase;
	}

	/** Whether the user asked for the SASL EXTERNAL mechanism (only when an identity was made). */
	public boolean isEnableSaslExternalSelected() {
		return enableSaslExternal;
	}

	/** Whether the identity should also be installed for the other use (TLS from X.509, X.509 from TLS). */
	public boolean isAlternateInstallOptionSelected() {
		return alternateInstall;
	}

	@Override
	public boolean performFinish() {
		final Object[] outcome = new Object[1];
		final WizardPage page = pending == null ? createPage : resumePage;
		final Runnable work = pending == null ? createPage.work() : resumePage.work();
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					work.run();
				} catch (RuntimeException e) {
					outcome[0] = e;
				}
			}
		});
		if (outcome[0] != null) {
			Throwable e = (Throwable) outcome[0];
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String msg = e.getMessage() != null ? e.getMessage() : cause.toString();
			generatedP12Reader = null;
			generatedP12Passphrase = null;
			page.setErrorMessage(msg);
			return false;
		}
		if (createPage != null) {
			createPage.reportRequest();
		}
		return true;
	}

	// ---- The pages ------------------------------------------------------------------------

	/** The SASL EXTERNAL and "other use" ticks, shared by both pages. */
	private abstract class IdentityPage extends WizardPage {
		Button saslButton;
		Button alternateButton;

		IdentityPage(String name) {
			super(name);
		}

		void createOptions(Composite parent) {
			Group g = new Group(parent, SWT.NONE);
			g.setText("Options");
			g.setLayout(new GridLayout(1, false));
			g.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
			saslButton = new Button(g, SWT.CHECK);
			saslButton.setText("Enable the SASL \"EXTERNAL\" mechanism (clients authenticate with their certificates)");
			alternateButton = new Button(g, SWT.CHECK);
			alternateButton.setText(isTls
					? "Also install this identity as the directory server's X.509 identity"
					: "Also install this identity as the directory server's TLS identity for its key type");
			SelectionAdapter l = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			};
			saslButton.addSelectionListener(l);
			alternateButton.addSelectionListener(l);
		}

		/** A warning when the "other use" would replace an existing identity, else null. */
		String alternateWarning(BRIRITIX_SUPPORTED_KEY_TYPES type) {
			if (!alternateButton.getSelection() || installedKeyTypes == null) {
				return null;
			}
			if (isTls && !installedKeyTypes.isEmpty()) {
				return "The directory server's existing X.509 identity will be replaced.";
			}
			if (!isTls && type != null && installedKeyTypes.contains(type)) {
				return "The existing TLS identity for " + type + " keys will be replaced.";
			}
			return null;
		}

		void finishOptions(boolean identityMade) {
			enableSaslExternal = identityMade && saslButton.getSelection();
			alternateInstall = identityMade && alternateButton.getSelection();
		}

		abstract void validate();

		abstract Runnable work();
	}

	private class CreatePage extends IdentityPage {
		private Combo typeCombo;
		private Text subjectText;
		private Text dnsText;
		private Spinner daysSpinner;
		private Button nowButton;
		private Button requestButton;
		private Text nameText;

		CreatePage() {
			super("CreateIdentityPage");
			setTitle(isTls ? "New TLS Identity" : "New X.509 Identity");
			setDescription("Choose the key type and subject of the directory server's new identity");
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(2, false));
			setControl(c);

			new Label(c, SWT.NONE).setText("Key type:");
			typeCombo = new Combo(c, SWT.READ_ONLY);
			for (BRIRITIX_SUPPORTED_KEY_TYPES t : keyTypes) {
				typeCombo.add(t.name());
			}
			if (!keyTypes.isEmpty()) {
				typeCombo.select(0);
			}
			typeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			new Label(c, SWT.NONE).setText("Subject DN:");
			subjectText = new Text(c, SWT.BORDER);
			subjectText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			subjectText.setText(defaultSubject());

			new Label(c, SWT.NONE).setText("DNS names:");
			dnsText = new Text(c, SWT.BORDER);
			dnsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			dnsText.setToolTipText("Host names of the directory server, separated by commas (optional)");
			if (isTls) {
				dnsText.setText(defaultHost());
			}

			Group how = new Group(c, SWT.NONE);
			how.setText("Certificate");
			how.setLayout(new GridLayout(2, false));
			how.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
			nowButton = new Button(how, SWT.RADIO);
			nowButton.setText("Create a self-signed certificate now, valid for (days):");
			daysSpinner = new Spinner(how, SWT.BORDER);
			daysSpinner.setValues(365, 1, 36500, 0, 1, 30);
			requestButton = new Button(how, SWT.RADIO);
			requestButton.setText("Create a certificate request for a certification authority, and finish later with \"Resume...\"");
			requestButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			Label nameLabel = new Label(how, SWT.NONE);
			nameLabel.setText("Request name:");
			nameText = new Text(how, SWT.BORDER);
			nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (isTls) {
				nameLabel.setVisible(false);
				nameText.setVisible(false);
			} else {
				nameText.setText(DEFAULT_X509_NAME);
			}
			nowButton.setSelection(true);
			if (dsaDir() == null) {
				requestButton.setEnabled(false);
				requestButton.setToolTipText("The directory server's folder is not on this system");
			}

			createOptions(c);

			SelectionAdapter sl = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			};
			typeCombo.addSelectionListener(sl);
			nowButton.addSelectionListener(sl);
			requestButton.addSelectionListener(sl);
			org.eclipse.swt.events.ModifyListener ml = e -> validate();
			subjectText.addModifyListener(ml);
			dnsText.addModifyListener(ml);
			nameText.addModifyListener(ml);
			validate();
		}

		private BRIRITIX_SUPPORTED_KEY_TYPES selectedType() {
			int i = typeCombo.getSelectionIndex();
			return i < 0 ? null : keyTypes.get(i);
		}

		private String requestName() {
			BRIRITIX_SUPPORTED_KEY_TYPES t = selectedType();
			if (isTls) {
				return t == null ? null : t.name().toLowerCase();
			}
			return nameText.getText().trim();
		}

		void validate() {
			boolean deferred = requestButton.getSelection();
			daysSpinner.setEnabled(!deferred);
			nameText.setEnabled(deferred);
			saslButton.setEnabled(!deferred);
			alternateButton.setEnabled(!deferred);
			String err = null;
			BRIRITIX_SUPPORTED_KEY_TYPES type = selectedType();
			if (type == null) {
				err = "There is no key type left to create an identity for";
			} else if (subjectText.getText().trim().isEmpty()) {
				err = "Enter the subject DN of the certificate";
			} else {
				try {
					new X500Principal(subjectText.getText().trim());
				} catch (IllegalArgumentException e) {
					err = "The subject DN is not valid: " + e.getMessage();
				}
			}
			if (err == null && !parseDnsNames(dnsText.getText()).isEmpty()) {
				for (String n : parseDnsNames(dnsText.getText())) {
					if (!n.matches("[A-Za-z0-9*]([A-Za-z0-9.*-]*[A-Za-z0-9])?")) {
						err = "\"" + n + "\" is not a valid DNS name";
						break;
					}
				}
			}
			if (err == null && deferred) {
				String name = requestName();
				if (name.isEmpty()) {
					err = "Enter a name for the certificate request";
				} else if (!name.matches("[A-Za-z0-9_-]+")) {
					err = "The request name may hold only letters, digits, '-' and '_'";
				} else if (!isTls && isKeyTypeName(name)) {
					err = "The request name \"" + name + "\" is kept for TLS identities";
				} else if (new File(x509Dir(), name + ".p10").exists()) {
					err = "A pending request named \"" + name + "\" already exists; complete it with \"Resume...\"";
				}
			}
			setErrorMessage(err);
			String warn = err == null && !deferred ? alternateWarning(type) : null;
			setMessage(warn, warn == null ? IMessageProvider.NONE : IMessageProvider.WARNING);
			setPageComplete(err == null);
		}

		Runnable work() {
			final BRIRITIX_SUPPORTED_KEY_TYPES type = selectedType();
			final X500Principal subject = new X500Principal(subjectText.getText().trim());
			final List<String> dnsNames = parseDnsNames(dnsText.getText());
			final int days = daysSpinner.getSelection();
			final boolean deferred = requestButton.getSelection();
			final String name = requestName();
			finishOptions(!deferred);
			return new Runnable() {
				public void run() {
					try {
						KeyPair kp = generateKeyPair(type);
						if (deferred) {
							File p10 = writeRequest(kp, subject, dnsNames, name);
							generatedP12Reader = null;
							generatedP12Passphrase = null;
							requestWritten = p10;
						} else {
							X509Certificate cert = selfSign(kp, subject, dnsNames, days);
							String pass = newPassphrase();
							File p12 = writePKCS12(kp.getPrivate(), new X509Certificate[] { cert }, pass, type);
							generatedP12Reader = new PKCS12Reader(p12.getPath(), pass);
							generatedP12Passphrase = pass;
						}
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new IllegalStateException("Could not create the identity: " + e.getMessage(), e);
					}
				}
			};
		}

		private File requestWritten;

		/** Tells where the request went; called after a successful deferred finish. */
		void reportRequest() {
			if (requestWritten != null) {
				MessageDialog.openInformation(getShell(), "Certificate Request Created",
						"The certificate request has been written to\n\n" + requestWritten.getPath()
								+ "\n\nHave it signed by a certification authority, then choose \"Resume...\" "
								+ "to complete the identity with the issued certificate.");
			}
		}
	}

	private class ResumePage extends IdentityPage {
		private final List<File> requestFiles = new ArrayList<File>();
		private final List<PendingIdentity> requestIds = new ArrayList<PendingIdentity>();
		private Table table;
		private Text certText;

		ResumePage() {
			super("ResumeIdentityPage");
			setTitle("Complete a Deferred Identity");
			setDescription("Pick a pending certificate request and the certificate issued for it");
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(3, false));
			setControl(c);

			Label l = new Label(c, SWT.NONE);
			l.setText("Pending certificate requests:");
			l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			table = new Table(c, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
			table.setHeaderVisible(true);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
			gd.heightHint = 120;
			table.setLayoutData(gd);
			for (String h : new String[] { "Name", "Key", "Subject" }) {
				TableColumn col = new TableColumn(table, SWT.NONE);
				col.setText(h);
			}
			findRequests();
			for (int i = 0; i < requestFiles.size(); i++) {
				File f = requestFiles.get(i);
				TableItem it = new TableItem(table, SWT.NONE);
				String subject;
				try {
					subject = readRequest(f).getSubject().toString();
				} catch (Exception e) {
					subject = "<unreadable request: " + e.getMessage() + ">";
				}
				it.setText(new String[] { baseName(f), requestIds.get(i).getKey().getAlgorithm(), subject });
			}
			for (TableColumn col : table.getColumns()) {
				col.pack();
			}
			if (table.getItemCount() > 0) {
				table.select(0);
			}

			new Label(c, SWT.NONE).setText("Issued certificate:");
			certText = new Text(c, SWT.BORDER);
			certText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			Button browse = new Button(c, SWT.PUSH);
			browse.setText("Browse...");
			browse.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
					fd.setText("Issued Certificate");
					fd.setFilterExtensions(new String[] { "*.pem;*.crt;*.cer;*.der;*.p7b;*.p7c", "*" });
					fd.setFilterNames(new String[] { "Certificates", "All files" });
					String p = fd.open();
					if (p != null) {
						certText.setText(p);
					}
				}
			});

			createOptions(c);

			table.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			});
			certText.addModifyListener(e -> validate());
			validate();
		}

		/** Pairs each pending identity with its request file in the server's x509 folder (matched by key). */
		private void findRequests() {
			File dir = x509Dir();
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null) {
				return;
			}
			Arrays.sort(files);
			for (File f : files) {
				if (!f.getName().endsWith(".p10")) {
					continue;
				}
				if (isKeyTypeName(baseName(f)) != isTls) {
					continue;
				}
				PendingIdentity pi;
				try {
					pi = new PendingIdentity(f.getPath(), readPassphrase(new File(dir, baseName(f) + ".pem.pphr")));
				} catch (Exception e) {
					continue;
				}
				for (PendingIdentity p : pending) {
					if (sameKey(p.getKey(), pi.getKey())) {
						requestFiles.add(f);
						requestIds.add(p);
						break;
					}
				}
			}
		}

		void validate() {
			String err = null;
			int i = table.getSelectionIndex();
			BRIRITIX_SUPPORTED_KEY_TYPES type = null;
			if (requestFiles.isEmpty()) {
				err = "There is no pending certificate request";
			} else if (i < 0) {
				err = "Pick a pending certificate request";
			} else if (certText.getText().trim().isEmpty()) {
				err = "Choose the file of the certificate issued for the request";
			} else if (!new File(certText.getText().trim()).isFile()) {
				err = "The certificate file does not exist";
			}
			if (i >= 0 && i < requestIds.size()) {
				type = BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(requestIds.get(i).getKey().getAlgorithm());
			}
			setErrorMessage(err);
			String warn = err == null ? alternateWarning(type) : null;
			setMessage(warn, warn == null ? IMessageProvider.NONE : IMessageProvider.WARNING);
			setPageComplete(err == null);
		}

		Runnable work() {
			final int i = table.getSelectionIndex();
			final File p10 = requestFiles.get(i);
			final PendingIdentity pi = requestIds.get(i);
			final File certFile = new File(certText.getText().trim());
			finishOptions(true);
			return new Runnable() {
				public void run() {
					try {
						Key key = pi.getKey();
						if (!(key instanceof PrivateKey)) {
							throw new IllegalStateException("The pending identity holds no private key");
						}
						byte[] requestKey = readRequest(p10).getSubjectPublicKeyInfo().getEncoded();
						List<X509Certificate> certs = readCertificates(certFile);
						X509Certificate mine = null;
						for (X509Certificate c : certs) {
							if (Arrays.equals(c.getPublicKey().getEncoded(), requestKey)) {
								mine = c;
								break;
							}
						}
						if (mine == null) {
							throw new IllegalStateException("No certificate in " + certFile.getName()
									+ " was issued for the key of the request \"" + baseName(p10) + "\"");
						}
						mine.checkValidity();
						List<X509Certificate> chain = new ArrayList<X509Certificate>();
						chain.add(mine);
						for (X509Certificate c : certs) {
							if (c != mine) {
								chain.add(c);
							}
						}
						String pass = newPassphrase();
						File p12 = writePKCS12((PrivateKey) key, chain.toArray(new X509Certificate[0]), pass,
								BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(key.getAlgorithm()));
						generatedP12Reader = new PKCS12Reader(p12.getPath(), pass);
						generatedP12Passphrase = pass;
						// The request is complete: its key now lives in the new identity.
						File dir = p10.getParentFile();
						new File(dir, baseName(p10) + ".pem.pphr").delete();
						new File(dir, baseName(p10) + ".pem").delete();
						p10.delete();
					} catch (RuntimeException e) {
						throw e;
					} catch (java.security.cert.CertificateExpiredException e) {
						throw new IllegalStateException("The issued certificate has expired", e);
					} catch (java.security.cert.CertificateNotYetValidException e) {
						throw new IllegalStateException("The issued certificate is not yet valid", e);
					} catch (Exception e) {
						throw new IllegalStateException("Could not complete the identity: " + e.getMessage(), e);
					}
				}
			};
		}
	}

	@Override
	public boolean performCancel() {
		generatedP12Reader = null;
		generatedP12Passphrase = null;
		enableSaslExternal = false;
		alternateInstall = false;
		return true;
	}

	// ---- Helpers ----------------------------------------------------------------------------

	private String dsaDir() {
		if (ds == null) {
			return null;
		}
		try {
			String dir = ds.getBriritixDsaDir();
			return dir != null && ds.isServerOnLocalSystem() ? dir : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private File x509Dir() {
		String dir = dsaDir();
		return dir == null ? null : new File(dir, "x509");
	}

	private String defaultSubject() {
		try {
			if (ds != null && ds.getDirectoryServerDN() != null) {
				String dn = ds.getDirectoryServerDN().toString();
				new X500Principal(dn);
				return dn;
			}
		} catch (RuntimeException e) {
			// not usable as a certificate subject
		}
		return "CN=" + defaultHost();
	}

	private String defaultHost() {
		try {
			if (ds != null && ds.getAddress() != null && ds.getAddress().getHost() != null) {
				return ds.getAddress().getHost();
			}
		} catch (RuntimeException e) {
			// no address
		}
		return "localhost";
	}

	private static List<String> parseDnsNames(String text) {
		List<String> out = new ArrayList<String>();
		for (String s : text.split("[,\\s]+")) {
			if (!s.isEmpty()) {
				out.add(s);
			}
		}
		return out;
	}

	/** TLS requests are named after their key type ("rsa.p10"); other names are X.509 requests. */
	private static boolean isKeyTypeName(String name) {
		for (BRIRITIX_SUPPORTED_KEY_TYPES t : BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static String baseName(File f) {
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}

	private static boolean sameKey(Key a, Key b) {
		return a != null && b != null && a.getEncoded() != null && Arrays.equals(a.getEncoded(), b.getEncoded());
	}

	private static String readPassphrase(File pphr) throws IOException {
		if (!pphr.exists()) {
			return "";
		}
		String s = new String(Files.readAllBytes(pphr.toPath()), StandardCharsets.UTF_8);
		int nl = s.indexOf('\n');
		if (nl >= 0) {
			s = s.substring(0, nl);
		}
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** A fresh random passphrase (URL-safe Base64, one line). */
	private static String newPassphrase() {
		byte[] b = new byte[18];
		new SecureRandom().nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static KeyPair generateKeyPair(BRIRITIX_SUPPORTED_KEY_TYPES type) throws Exception {
		KeyPairGenerator g;
		switch (type.name()) {
		case "RSA":
			g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			break;
		case "DSA":
			g = KeyPairGenerator.getInstance("DSA");
			g.initialize(2048);
			break;
		default:
			g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec("secp256r1"));
			break;
		}
		return g.generateKeyPair();
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		String alg;
		switch (key.getAlgorithm()) {
		case "RSA":
			alg = "SHA256withRSA";
			break;
		case "DSA":
			alg = "SHA256withDSA";
			break;
		default:
			alg = "SHA256withECDSA";
			break;
		}
		return new JcaContentSignerBuilder(alg).build(key);
	}

	private static KeyUsage keyUsage(KeyPair kp) {
		switch (kp.getPublic().getAlgorithm()) {
		case "RSA":
			return new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
		case "DSA":
			return new KeyUsage(KeyUsage.digitalSignature);
		default:
			return new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement);
		}
	}

	private static GeneralNames altNames(List<String> dnsNames) {
		GeneralName[] names = new GeneralName[dnsNames.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = new GeneralName(GeneralName.dNSName, dnsNames.get(i));
		}
		return new GeneralNames(names);
	}

	private static X509Certificate selfSign(KeyPair kp, X500Principal subject, List<String> dnsNames, int days)
			throws Exception {
		long now = System.currentTimeMillis();
		BigInteger serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject, serial, new Date(now - 60000L),
				new Date(now + days * 86400000L), subject, kp.getPublic());
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(kp.getPublic()));
		b.addExtension(Extension.keyUsage, true, keyUsage(kp));
		b.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
		if (!dnsNames.isEmpty()) {
			b.addExtension(Extension.subjectAlternativeName, false, altNames(dnsNames));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(kp.getPrivate())));
	}

	/** Writes key and chain as a PKCS#12 file in the product's temporary folder. */
	private File writePKCS12(PrivateKey key, X509Certificate[] chain, String pass, BRIRITIX_SUPPORTED_KEY_TYPES type)
			throws Exception {
		File tmp = new File(Briritix.getTmpDir());
		if (!tmp.isDirectory() && !tmp.mkdirs()) {
			throw new IOException("Could not create the folder " + tmp);
		}
		String prefix = (isTls ? "tls-" : "x509-") + (type == null ? "id" : type.name().toLowerCase()) + "-";
		File f = File.createTempFile(prefix, ".p12", tmp);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		String alias = isTls ? (type == null ? "tls" : type.name().toLowerCase()) : "x509";
		ks.setKeyEntry(alias, key, pass.toCharArray(), chain);
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, pass.toCharArray());
		}
		return f;
	}

	/**
	 * Writes the request as <x509Dir>/<name>.p10 (PEM), its key as <name>.pem (PKCS#8 PEM encrypted
	 * under a fresh passphrase) and that passphrase as <name>.pem.pphr.
	 */
	private File writeRequest(KeyPair kp, X500Principal subject, List<String> dnsNames, String name) throws Exception {
		File dir = x509Dir();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Could not create the folder " + dir);
		}
		PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic());
		ExtensionsGenerator eg = new ExtensionsGenerator();
		eg.addExtension(Extension.keyUsage, true, keyUsage(kp));
		eg.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
		if (!dnsNames.isEmpty()) {
			eg.addExtension(Extension.subjectAlternativeName, false, altNames(dnsNames));
		}
		b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, eg.generate());
		PKCS10CertificationRequest csr = b.build(signer(kp.getPrivate()));

		String pass = newPassphrase();
		JceOpenSSLPKCS8EncryptorBuilder eb = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC);
		eb.setPassword(pass.toCharArray());
		eb.setPRF(PKCS8Generator.PRF_HMACSHA256);
		eb.setRandom(new SecureRandom());
		eb.setProvider(new BouncyCastleProvider());
		File p10 = new File(dir, name + ".p10");
		File pem = new File(dir, name + ".pem");
		File pphr = new File(dir, name + ".pem.pphr");
		writePem(pem, new JcaPKCS8Generator(kp.getPrivate(), eb.build()));
		Files.write(pphr.toPath(), pass.getBytes(StandardCharsets.UTF_8));
		writePem(p10, csr);
		return p10;
	}

	private static void writePem(File f, Object o) throws IOException {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(o);
		}
		try (Writer out = Files.newBufferedWriter(f.toPath(), StandardCharsets.US_ASCII)) {
			out.write(sw.toString());
		}
	}

	/** Reads a PKCS#10 request in PEM or DER form. */
	private static PKCS10CertificationRequest readRequest(File f) throws IOException {
		byte[] data = Files.readAllBytes(f.toPath());
		String head = new String(data, 0, Math.min(data.length, 64), StandardCharsets.US_ASCII);
		if (head.contains("-----BEGIN")) {
			try (PEMParser p = new PEMParser(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII))) {
				Object o = p.readObject();
				if (o instanceof PKCS10CertificationRequest) {
					return (PKCS10CertificationRequest) o;
				}
				throw new IOException(f.getName() + " holds no certificate request");
			}
		}
		return new PKCS10CertificationRequest(data);
	}

	/** Reads the certificates of a PEM, DER or PKCS#7 file. */
	private static List<X509Certificate> readCertificates(File f) throws Exception {
		byte[] data = Files.readAllBytes(f.toPath());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Collection<? extends Certificate> all = cf.generateCertificates(new ByteArrayInputStream(data));
		List<X509Certificate> out = new ArrayList<X509Certificate>();
		for (Certificate c : all) {
			if (c instanceof X509Certificate) {
				out.add((X509Certificate) c);
			}
		}
		if (out.isEmpty()) {
			throw new IOException(f.getName() + " holds no certificate");
		}
		return out;
	}
}
