// Stand-in for the maker's absent directory server: an LDAP server on UnboundID's in-memory server that lives in one folder (entries.ldif, dsa.pid, dsa.log).
package com.briritix.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.ClearInMemoryPasswordEncoder;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryPasswordEncoder;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.ldif.LDIFWriter;
import com.unboundid.util.StaticUtils;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

public class StandInDSA {
	public static final String CONFIG_DN = "cn=configuration";
	public static final String SERVER_INFO_DN = "cn=server information,cn=configuration";
	public static final String ENTRIES = "entries.ldif";
	public static final String PID = "dsa.pid";
	private static final String CONSUMER_AGREEMENT = "briritixConsumerAgreement";

	private final File dir;
	private volatile InMemoryDirectoryServer server;
	private int port;
	private volatile long lastRequest;
	private final AtomicBoolean dirty = new AtomicBoolean();
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "dsa-worker");
		t.setDaemon(true);
		return t;
	});
	private final Set<String> attempted = new HashSet<>();

	private StandInDSA(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) {
		try {
			if (args.length == 2 && args[0].equals("-D")) {
				new StandInDSA(new File(args[1]).getAbsoluteFile()).run();
				return;
			}
			if (args.length == 7 && args[0].equals("--create")) {
				File d = new File(args[1]).getAbsoluteFile();
				createServer(d, args[2], Integer.parseInt(args[3]), args[4], args[5], args[6]);
				System.out.println("Created server " + args[2] + " in " + d + " (it listens on ldap://127.0.0.1:" + args[3] + " once started with: dsa -D " + d + ")"
					+ "; manager " + args[4] + ", naming context " + args[6]);
				return;
			}
			System.err.println("usage: dsa -D DIR | dsa --create DIR DSA_DN PORT MANAGER_DN MANAGER_PASSWORD NAMING_CONTEXT");
			System.exit(2);
		} catch (Exception e) {
			System.err.println("dsa: " + e.getMessage());
			System.exit(1);
		}
	}

	/** Makes a new server folder from template.ldif and config-template.ldif. */
	public static void createServer(File dir, String dsaDn, int port, String managerDn, String managerPassword,
			String namingContext) throws IOException {
		if (port < 1 || port > 65535)
			throw new IOException("Port " + port + " is out of range");
		File entries = new File(dir, ENTRIES);
		if (entries.exists())
			throw new IOException("A server already exists in " + dir);
		for (String[] v : new String[][] { { "DSA DN", dsaDn }, { "manager DN", managerDn }, { "naming context", namingContext } })
			try {
				if (new DN(v[1]).isNullDN())
					throw new IOException("The " + v[0] + " must not be empty");
			} catch (LDAPException e) {
				throw new IOException("Bad " + v[0] + " '" + v[1] + "': " + e.getDiagnosticMessage());
			}
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create folder " + dir);
		Map<String, String> ph = new LinkedHashMap<>();
		ph.put("%DSA_DN%", dsaDn);
		ph.put("%PORT%", Integer.toString(port));
		ph.put("%MANAGER_DN%", managerDn);
		ph.put("%MANAGER_PASSWORD%", managerPassword);
		ph.put("%NAMING_CONTEXT%", namingContext);
		ph.put("%DSA_DIR%", dir.getAbsolutePath());
		Map<DN, Entry> all = new LinkedHashMap<>();
		for (String name : new String[] { "template.ldif", "config-template.ldif" }) {
			String text = readResource(name);
			if (text == null)
				continue;
			try (LDIFReader r = new LDIFReader(new BufferedReader(new StringReader(text)))) {
				Entry e;
				while ((e = r.readEntry()) != null)
					merge(all, fill(e, ph));
			} catch (LDIFException | LDAPException e) {
				throw new IOException("Bad template " + name + ": " + e.getMessage(), e);
			}
		}
		try {
			DN configDn = new DN(CONFIG_DN);
			if (!all.containsKey(configDn))
				merge(all, new Entry(CONFIG_DN, new Attribute("objectClass", "top", "extensibleObject"),
					new Attribute("presentationAddress", "ldap://127.0.0.1:" + port), new Attribute("configVersion", "1")));
			completeTree(all);
		} catch (LDAPException e) {
			throw new IOException(e.getMessage(), e);
		}
		writeEntries(new ArrayList<>(all.values()), entries);
	}

	/** The entry with the placeholders in its DN and values replaced (after parsing, so any value is safe). */
	private static Entry fill(Entry e, Map<String, String> ph) {
		Entry out = new Entry(fill(e.getDN(), ph));
		for (Attribute a : e.getAttributes()) {
			String[] v = a.getValues();
			for (int i = 0; i < v.length; i++)
				v[i] = fill(v[i], ph);
			out.addAttribute(a.getName(), v);
		}
		return out;
	}

	private static String fill(String s, Map<String, String> ph) {
		for (Map.Entry<String, String> p : ph.entrySet())
			s = s.replace(p.getKey(), p.getValue());
		return s;
	}

	private static String readResource(String name) throws IOException {
		try (InputStream in = StandInDSA.class.getResourceAsStream(name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Adds e to the map, joining its attributes with an entry of the same DN, and gives it its RDN values. */
	private static void merge(Map<DN, Entry> all, Entry e) throws LDAPException {
		DN dn = e.getParsedDN();
		Entry old = all.get(dn);
		if (old != null) {
			for (Attribute a : e.getAttributes())
				old.addAttribute(a);
			e = old;
		} else
			all.put(dn, e);
		RDN rdn = dn.getRDN();
		if (rdn != null)
			for (int i = 0; i < rdn.getAttributeNames().length; i++)
				e.addAttribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]);
		if (!e.hasAttribute("objectClass"))
			e.addAttribute("objectClass", "top", "extensibleObject");
	}

	/** Fills in missing entries between an entry and its nearest present ancestor. */
	private static void completeTree(Map<DN, Entry> all) throws LDAPException {
		for (DN dn : new ArrayList<>(all.keySet())) {
			List<DN> missing = new ArrayList<>();
			boolean found = false;
			for (DN p = dn.getParent(); p != null && !p.isNullDN(); p = p.getParent()) {
				if (all.containsKey(p)) {
					found = true;
					break;
				}
				missing.add(p);
			}
			if (found)
				for (DN m : missing)
					merge(all, new Entry(m));
		}
	}

	/**
	 * The server's base DNs: the entries whose parent is not among them, cn=configuration, and the shadow prefixes of
	 * consumer agreements (the areas this server receives). Fills in glue entries between a base DN and entries below it.
	 */
	private static List<String> baseDNs(List<Entry> entries) throws LDAPException {
		Map<DN, Entry> all = new LinkedHashMap<>();
		for (Entry e : entries)
			all.put(e.getParsedDN(), e);
		Set<DN> candidates = new HashSet<>(all.keySet());
		candidates.add(new DN(CONFIG_DN));
		for (Entry e : entries)
			if (e.hasObjectClass(CONSUMER_AGREEMENT) && e.getAttributeValue("shadowPrefix") != null)
				try {
					candidates.add(new DN(e.getAttributeValue("shadowPrefix")));
				} catch (LDAPException x) {
					log("bad shadowPrefix in " + e.getDN());
				}
		List<DN> bases = new ArrayList<>();
		for (DN dn : candidates) {
			boolean top = !dn.isNullDN();
			for (DN p = dn.getParent(); top && p != null && !p.isNullDN(); p = p.getParent())
				if (candidates.contains(p))
					top = false;
			if (top)
				bases.add(dn);
		}
		// glue between a base DN and the entries below it
		for (DN dn : new ArrayList<>(all.keySet()))
			for (DN p = dn.getParent(); p != null && !p.isNullDN() && !all.containsKey(p); p = p.getParent()) {
				boolean underBase = false;
				for (DN b : bases)
					if (p.isDescendantOf(b, true))
						underBase = true;
				if (!underBase)
					break;
				merge(all, new Entry(p));
				entries.add(all.get(p));
				if (bases.contains(p))
					break;
			}
		List<String> out = new ArrayList<>();
		for (DN b : bases)
			out.add(b.toString());
		return out;
	}

	/** Whether some consumer agreement's shadow prefix lies outside the running server's base DNs. */
	private boolean needsNewBases() {
		try {
			for (SearchResultEntry e : server.search(CONFIG_DN, SearchScope.SUB,
					"(&(objectClass=" + CONSUMER_AGREEMENT + ")(shadowPrefix=*))", "shadowPrefix").getSearchEntries()) {
				DN prefix = new DN(e.getAttributeValue("shadowPrefix"));
				boolean covered = false;
				for (DN b : server.getBaseDNs())
					if (prefix.isDescendantOf(b, true))
						covered = true;
				if (!covered)
					return true;
			}
		} catch (LDAPException e) {
			log("cannot check the shadow prefixes: " + e.getMessage());
		}
		return false;
	}

	/** Parents before children. */
	private static void sortByDepth(List<Entry> entries) {
		entries.sort(Comparator.comparingInt(e -> {
			try {
				return e.getParsedDN().getRDNs().length;
			} catch (LDAPException x) {
				return 0;
			}
		}));
	}

	private static void writeEntries(List<Entry> entries, File file) throws IOException {
		sortByDepth(entries);
		File tmp = new File(file.getPath() + ".tmp");
		try (LDIFWriter w = new LDIFWriter(tmp)) {
			for (Entry e : entries)
				w.writeEntry(e);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static List<Entry> readEntries(File file) throws IOException {
		List<Entry> list = new ArrayList<>();
		try (LDIFReader r = new LDIFReader(file)) {
			Entry e;
			while ((e = r.readEntry()) != null)
				list.add(e);
		} catch (LDIFException e) {
			throw new IOException("Bad " + file + ": " + e.getMessage(), e);
		}
		return list;
	}

	private static Entry configEntry(List<Entry> entries) throws IOException, LDAPException {
		DN configDn = new DN(CONFIG_DN);
		for (Entry e : entries)
			if (e.getParsedDN().equals(configDn))
				return e;
		throw new IOException("No configuration entry " + CONFIG_DN);
	}

	/** The port of the first address of that scheme (ldap or ldaps) in the configuration entry's presentationAddress; -1 when none. */
	private static int listenPort(Entry config, String scheme) throws IOException {
		String pa = config.getAttributeValue("presentationAddress");
		if (pa == null)
			throw new IOException("The configuration entry has no presentationAddress");
		for (String a : pa.trim().split("\\s+"))
			if (a.toLowerCase().startsWith(scheme + "://")) {
				String hp = a.substring(scheme.length() + 3).replaceAll("/$", "");
				int c = hp.lastIndexOf(':');
				if (c < 0 || hp.endsWith("]"))
					return scheme.equals("ldap") ? 389 : 636;
				try {
					return Integer.parseInt(hp.substring(c + 1));
				} catch (NumberFormatException x) {
					throw new IOException("Bad port in presentationAddress '" + pa + "'");
				}
			}
		return -1;
	}

	/** The PKCS#12 identity the configuration entry names, opened with its passphrase file; null when none is named. */
	private java.security.KeyStore openIdentity(Entry config, char[][] passOut) throws Exception {
		String p12 = config.getAttributeValue("dsaStrongAuthP12file");
		if (p12 == null || p12.isEmpty())
			return null;
		String pphr = config.getAttributeValue("dsaStrongAuthPPHRfile");
		String pass = pphr == null ? "" : new String(Files.readAllBytes(local(pphr).toPath()), StandardCharsets.UTF_8).trim();
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (InputStream in = new java.io.FileInputStream(local(p12))) {
			ks.load(in, pass.toCharArray());
		}
		passOut[0] = pass.toCharArray();
		return ks;
	}

	private static InMemoryPasswordEncoder digest(String scheme, String algorithm) throws Exception {
		return new SaltedMessageDigestInMemoryPasswordEncoder("{" + scheme + "}", Base64PasswordEncoderOutputFormatter.getInstance(),
			new PerThreadDigest(algorithm), 8, true, true);
	}

	/**
	 * The encoder digests with the one MessageDigest it is given, but the server checks binds on a thread per
	 * connection: two binds at once would mix their digests and a right password would be refused. Each thread
	 * therefore digests with its own instance.
	 */
	private static final class PerThreadDigest extends MessageDigest {
		private final ThreadLocal<MessageDigest> digest;

		PerThreadDigest(String algorithm) {
			super(algorithm);
			digest = ThreadLocal.withInitial(() -> {
				try {
					return MessageDigest.getInstance(algorithm);
				} catch (java.security.NoSuchAlgorithmException e) {
					throw new IllegalStateException(e);
				}
			});
		}

		@Override
		protected void engineUpdate(byte input) {
			digest.get().update(input);
		}

		@Override
		protected void engineUpdate(byte[] input, int offset, int len) {
			digest.get().update(input, offset, len);
		}

		@Override
		protected byte[] engineDigest() {
			return digest.get().digest();
		}

		@Override
		protected void engineReset() {
			digest.get().reset();
		}

		@Override
		protected int engineGetDigestLength() {
			return digest.get().getDigestLength();
		}
	}

	private void run() throws Exception {
		if (!dir.isDirectory())
			throw new IOException("No server folder " + dir);
		File entriesFile = new File(dir, ENTRIES);
		if (!entriesFile.isFile())
			throw new IOException("No " + ENTRIES + " in " + dir);
		File pidFile = new File(dir, PID);
		List<Entry> entries = readEntries(entriesFile);
		port = listenPort(configEntry(entries), "ldap");
		if (port < 0)
			throw new IOException("The configuration entry's presentationAddress has no ldap:// address");
		startServer(entries);
		save();
		Files.write(pidFile.toPath(), (ProcessHandle.current().pid() + "\n").getBytes(StandardCharsets.US_ASCII));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			log("stopping");
			worker.shutdownNow();
			synchronized (this) {
				try {
					save();
				} catch (Exception e) {
					log("final save failed: " + e);
				}
				server.shutDown(true);
			}
			pidFile.delete();
			log("stopped");
		}));
		worker.scheduleWithFixedDelay(this::pollShadowRequests, 1, 1, TimeUnit.SECONDS);
		Thread.currentThread().join();
	}

	/** Builds the in-memory server for these entries and starts listening on 127.0.0.1:port. */
	private synchronized void startServer(List<Entry> entries) throws Exception {
		List<String> bases = baseDNs(entries);
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(bases.toArray(new String[0]));
		cfg.setSchema(null);
		cfg.setEnforceAttributeSyntaxCompliance(false);
		cfg.setEnforceSingleStructuralObjectClass(false);
		List<InMemoryListenerConfig> listeners = new ArrayList<>();
		listeners.add(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		// LDAPS with TLS client authentication (and SASL EXTERNAL) when the configuration has an ldaps:// address and an identity
		Entry config = configEntry(entries);
		int ldapsPort = listenPort(config, "ldaps");
		if (ldapsPort > 0) {
			char[][] pass = new char[1][];
			java.security.KeyStore ks = null;
			try {
				ks = openIdentity(config, pass);
				if (ks == null)
					log("no LDAPS: the configuration names no identity");
			} catch (Exception e) {
				log("no LDAPS: cannot open the identity: " + e);
			}
			if (ks != null) {
				javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass[0]);
				SSLUtil ssl = new SSLUtil(kmf.getKeyManagers(), new javax.net.ssl.TrustManager[] { new TrustAllTrustManager() });
				listeners.add(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), ldapsPort,
					ssl.createSSLServerSocketFactory(), null, true, false));
			}
		}
		cfg.setListenerConfigs(listeners);
		cfg.addSASLBindHandler(new ExternalBind());
		InMemoryPasswordEncoder primary = digest("SSHA256", "SHA-256");
		List<InMemoryPasswordEncoder> others = Arrays.asList(digest("SSHA", "SHA-1"), digest("SSHA512", "SHA-512"),
			new ClearInMemoryPasswordEncoder("{CLEAR}", null));
		cfg.setPasswordEncoders(primary, others);
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processAddRequest(InMemoryInterceptedAddRequest r) {
				lastRequest = System.currentTimeMillis();
			}

			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest r) {
				lastRequest = System.currentTimeMillis();
			}

			@Override
			public void processModifyRequest(InMemoryInterceptedModifyRequest r) throws LDAPException {
				lastRequest = System.currentTimeMillis();
				checkSSF(r.getRequest());
			}

			@Override
			public void processDeleteRequest(InMemoryInterceptedDeleteRequest r) {
				lastRequest = System.currentTimeMillis();
			}

			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) throws LDAPException {
				lastRequest = System.currentTimeMillis();
				peerBind(r);
			}

			@Override
			public void processAddResult(InMemoryInterceptedAddResult r) {
				changed();
			}

			@Override
			public void processDeleteResult(InMemoryInterceptedDeleteResult r) {
				changed();
			}

			@Override
			public void processModifyResult(InMemoryInterceptedModifyResult r) {
				changed();
			}

			@Override
			public void processModifyDNResult(InMemoryInterceptedModifyDNResult r) {
				changed();
			}
		});
		InMemoryDirectoryServer s = new InMemoryDirectoryServer(cfg);
		sortByDepth(entries);
		s.addEntries(entries);

		// The server's own information, computed from what this server really offers.
		List<String> schemes = Arrays.asList("SSHA256", "SSHA", "SSHA512");
		List<String> comparators = new ArrayList<>(schemes);
		comparators.add("CLEAR");
		SSLContext ssl = SSLContext.getDefault();
		List<Modification> mods = new ArrayList<>();
		mods.add(new Modification(ModificationType.REPLACE, "saslInstalledMechanisms",
			s.getRootDSE().getAttributeValues("supportedSASLMechanisms")));
		mods.add(new Modification(ModificationType.REPLACE, "tlsAvailableCipherSuites",
			ssl.getSupportedSSLParameters().getCipherSuites()));
		mods.add(new Modification(ModificationType.REPLACE, "tlsDefaultCipherSuites", ssl.getDefaultSSLParameters().getCipherSuites()));
		mods.add(new Modification(ModificationType.REPLACE, "pwdSchemeComparators", comparators.toArray(new String[0])));
		mods.add(new Modification(ModificationType.REPLACE, "pwdSchemeGenerators", schemes.toArray(new String[0])));
		mods.add(new Modification(ModificationType.REPLACE, "dsaDirectory", dir.getAbsolutePath()));
		if (s.getEntry(SERVER_INFO_DN) == null)
			s.add(new Entry(SERVER_INFO_DN, new Attribute("objectClass", "top", "extensibleObject"),
				new Attribute("cn", "server information")));
		s.modify(SERVER_INFO_DN, mods);
		refreshStrongAuth(s);
		try {
			s.startListening();
		} catch (LDAPException e) {
			throw new IOException("Cannot listen on 127.0.0.1:" + port + ": " + e.getMessage(), e);
		}
		server = s;
		log("listening on ldap://127.0.0.1:" + port + ", base DNs " + bases);
	}

	/** Restarts the in-memory server with the entries it holds, so that new base DNs take effect. */
	private synchronized void restart() {
		try {
			List<Entry> entries = allEntries();
			log("restarting for new base DNs");
			server.shutDown(true);
			startServer(entries);
			save();
		} catch (Exception e) {
			log("restart failed: " + e);
		}
	}

	private List<Entry> allEntries() throws LDAPException {
		List<Entry> list = new ArrayList<>();
		for (DN b : server.getBaseDNs())
			try {
				for (SearchResultEntry e : server.search(b.toString(), SearchScope.SUB, "(objectClass=*)", "*").getSearchEntries())
					list.add(new Entry(e.getDN(), e.getAttributes()));
			} catch (LDAPException e) {
				if (e.getResultCode() != com.unboundid.ldap.sdk.ResultCode.NO_SUCH_OBJECT)
					throw e;
			}
		return list;
	}

	/** Refuses a configuration whose maximum SASL security strength factor is below its minimum. */
	private void checkSSF(com.unboundid.ldap.sdk.ReadOnlyModifyRequest m) throws LDAPException {
		Entry config = server == null ? null : server.getEntry(CONFIG_DN);
		if (config == null || !new DN(m.getDN()).equals(config.getParsedDN()))
			return;
		Entry e = Entry.applyModifications(config, true, m.getModifications());
		Integer min = e.getAttributeValueAsInteger("briritixSASLMinSSF"), max = e.getAttributeValueAsInteger("briritixSASLMaxSSF");
		if (min != null && max != null && max < min)
			throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "The maximum SASL security strength factor (" + max
				+ ") must not be below the minimum (" + min + ")");
	}

	private void changed() {
		if (dirty.compareAndSet(false, true))
			worker.schedule(() -> {
				try {
					save();
				} catch (Exception e) {
					log("save failed: " + e);
				}
				refreshStrongAuth(server);
				if (needsNewBases()) {
					// wait for a pause in the clients' requests (at most 3 seconds), as the restart drops connections
					long give = System.currentTimeMillis() + 3000;
					while (System.currentTimeMillis() - lastRequest < 300 && System.currentTimeMillis() < give)
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							return;
						}
					restart();
				}
			}, 100, TimeUnit.MILLISECONDS);
	}

	private synchronized void save() throws IOException, LDAPException {
		dirty.set(false);
		File file = new File(dir, ENTRIES);
		File tmp = new File(dir, ENTRIES + ".tmp");
		server.exportToLDIF(tmp.getPath(), true, true);
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Publishes the server's strong-authentication certificate (from the PKCS#12 identity that the configuration entry
	 * names, opened with the passphrase in its passphrase file), its extra certificates and its trust anchors (certificate
	 * files the configuration names) in the server-information entry. Changes the entry only when something differs.
	 */
	private void refreshStrongAuth(InMemoryDirectoryServer s) {
		try {
			Entry config = s.getEntry(CONFIG_DN);
			Entry info = s.getEntry(SERVER_INFO_DN);
			if (config == null || info == null)
				return;
			List<byte[]> server = new ArrayList<>();
			List<byte[]> anchors = new ArrayList<>();
			List<byte[]> extra = new ArrayList<>();
			String p12 = config.getAttributeValue("dsaStrongAuthP12file");
			boolean on = p12 != null && !p12.isEmpty();
			if (on) {
				try {
					java.security.KeyStore ks = openIdentity(config, new char[1][]);
					for (String alias : java.util.Collections.list(ks.aliases()))
						if (ks.isKeyEntry(alias) && server.isEmpty()) {
							java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
							if (chain != null && chain.length > 0)
								server.add(chain[0].getEncoded());
						}
				} catch (Exception e) {
					log("cannot open the strong-authentication identity " + p12 + ": " + e);
				}
				certificateFiles(config.getAttributeValues("dsaStrongAuthTrustAnchor"), anchors);
				certificateFiles(config.getAttributeValues("dsaStrongAuthCertificate"), extra);
			}
			List<Modification> mods = new ArrayList<>();
			replaceIfChanged(info, "strongAuthAdvertised", on ? new byte[][] { "TRUE".getBytes(StandardCharsets.UTF_8) } : new byte[0][], mods);
			replaceIfChanged(info, "strongAuthServerCertificate;binary", server.toArray(new byte[0][]), mods);
			replaceIfChanged(info, "strongAuthTrustAnchors;binary", anchors.toArray(new byte[0][]), mods);
			replaceIfChanged(info, "strongAuthCertificates;binary", extra.toArray(new byte[0][]), mods);
			if (!mods.isEmpty())
				s.modify(SERVER_INFO_DN, mods);
		} catch (LDAPException e) {
			log("cannot publish the strong-authentication information: " + e.getMessage());
		}
	}

	private File local(String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(dir, path);
	}

	/** The DER of every certificate in the named files (PEM or DER). */
	private void certificateFiles(String[] paths, List<byte[]> out) {
		if (paths == null)
			return;
		for (String p : paths)
			try (InputStream in = new java.io.FileInputStream(local(p))) {
				for (java.security.cert.Certificate c : java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(in))
					out.add(c.getEncoded());
			} catch (Exception e) {
				log("cannot read the certificate file " + p + ": " + e);
			}
	}

	private static void replaceIfChanged(Entry e, String attr, byte[][] values, List<Modification> mods) {
		byte[][] old = e.getAttributeValueByteArrays(attr);
		if (old == null)
			old = new byte[0][];
		if (old.length == values.length) {
			boolean same = true;
			for (int i = 0; i < values.length; i++)
				same &= Arrays.equals(old[i], values[i]);
			if (same)
				return;
		}
		mods.add(new Modification(ModificationType.REPLACE, attr, values));
	}

	/**
	 * A peer DSA binding by its DSA DN must give the DISP password its peer entry expects, whether or not an entry of
	 * that name is held here; it then goes on as an anonymous client. Other names bind as usual.
	 */
	private void peerBind(InMemoryInterceptedSimpleBindRequest r) throws LDAPException {
		String name = r.getRequest().getBindDN();
		if (name == null || name.isEmpty())
			return;
		DN dn = new DN(name);
		for (SearchResultEntry p : server.search("cn=peers," + CONFIG_DN, SearchScope.ONE, "(peerDSA=*)", "peerDSA", "dispAuth")
				.getSearchEntries())
			if (dn.equals(new DN(p.getAttributeValue("peerDSA")))) {
				String expected = ShadowSupplier.authPassword(p.getAttributeValue("dispAuth"), 3);
				if (expected == null || !expected.equals(r.getRequest().getPassword().stringValue()))
					throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Wrong DISP credentials for the peer " + name);
				r.setRequest(new com.unboundid.ldap.sdk.SimpleBindRequest());
				return;
			}
	}

	/** Carries out each forced shadow update whose time has come. */
	private void pollShadowRequests() {
		try {
			List<SearchResultEntry> due = server.search(CONFIG_DN, SearchScope.SUB, "(forceUpdateTime=*)").getSearchEntries();
			Date now = new Date();
			for (SearchResultEntry e : due) {
				String when = e.getAttributeValue("forceUpdateTime");
				String key = e.getDN() + "|" + when;
				if (attempted.contains(key))
					continue;
				try {
					if (StaticUtils.decodeGeneralizedTime(when).after(now))
						continue;
				} catch (java.text.ParseException x) {
					log("bad forceUpdateTime '" + when + "' in " + e.getDN());
				}
				attempted.add(key);
				try {
					log("shadow update of " + e.getDN());
					ShadowSupplier.carryOut(server, e.getDN());
				} catch (Exception x) {
					log("shadow update of " + e.getDN() + " failed: " + x);
				}
				changed();
			}
		} catch (Exception e) {
			log("shadow poll failed: " + e);
		}
	}

	/**
	 * SASL EXTERNAL over LDAPS: the client's certificate must chain to one of the server's trust anchors (published in
	 * the server-information entry); the bind identity is the entry whose DN is the certificate's subject.
	 */
	private class ExternalBind extends InMemorySASLBindHandler {
		@Override
		public String getSASLMechanismName() {
			return "EXTERNAL";
		}

		@Override
		public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN, ASN1OctetString credentials,
				List<Control> controls) {
			try {
				java.net.Socket sock = handler.getClientConnection().getSocket();
				if (!(sock instanceof javax.net.ssl.SSLSocket))
					return fail(messageID, ResultCode.INAPPROPRIATE_AUTHENTICATION, "EXTERNAL needs an LDAPS connection");
				java.security.cert.Certificate[] chain;
				try {
					chain = ((javax.net.ssl.SSLSocket) sock).getSession().getPeerCertificates();
				} catch (javax.net.ssl.SSLPeerUnverifiedException e) {
					return fail(messageID, ResultCode.INVALID_CREDENTIALS, "The client sent no certificate");
				}
				if (!trusted(chain))
					return fail(messageID, ResultCode.INVALID_CREDENTIALS, "The client certificate is not issued by a trust anchor of this server");
				DN subject = new DN(((java.security.cert.X509Certificate) chain[0]).getSubjectX500Principal().getName());
				if (server.getEntry(subject.toString()) == null)
					return fail(messageID, ResultCode.INVALID_CREDENTIALS, "No entry " + subject + " for the client certificate");
				handler.setAuthenticatedDN(subject);
				return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
			} catch (Exception e) {
				return fail(messageID, ResultCode.INVALID_CREDENTIALS, "EXTERNAL bind failed: " + e.getMessage());
			}
		}

		private BindResult fail(int id, ResultCode rc, String msg) {
			return new BindResult(id, rc, msg, null, null, null);
		}

		private boolean trusted(java.security.cert.Certificate[] chain) throws LDAPException {
			Entry info = server.getEntry(SERVER_INFO_DN);
			byte[][] anchors = info == null ? null : info.getAttributeValueByteArrays("strongAuthTrustAnchors;binary");
			if (anchors == null)
				return false;
			for (byte[] der : anchors)
				try {
					java.security.cert.Certificate a = java.security.cert.CertificateFactory.getInstance("X.509")
						.generateCertificate(new java.io.ByteArrayInputStream(der));
					for (java.security.cert.Certificate c : chain) {
						if (c.equals(a))
							return true;
						try {
							c.verify(a.getPublicKey());
							((java.security.cert.X509Certificate) c).checkValidity();
							return true;
						} catch (Exception notThis) {
							// try the next
						}
					}
				} catch (Exception e) {
					log("bad trust anchor: " + e);
				}
			return false;
		}
	}

	private static void log(String msg) {
		System.out.println(StaticUtils.encodeGeneralizedTime(new Date()) + " " + msg);
	}
}
