// Stand-in for the maker's absent directory server: an LDAP server on UnboundID's in-memory server that lives in one folder (entries.ldif, dsa.pid, dsa.log).
package com.briritix.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.BufferedReader;
import java.lang.reflect.Method;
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
import com.unboundid.ldap.sdk.Attribute;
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
				System.out.println("Created server " + args[2] + " in " + d + ", listening on ldap://127.0.0.1:" + args[3]
					+ ", manager " + args[4] + ", naming context " + args[6]);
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
			for (Map.Entry<String, String> p : ph.entrySet())
				text = text.replace(p.getKey(), p.getValue());
			try (LDIFReader r = new LDIFReader(new BufferedReader(new StringReader(text)))) {
				Entry e;
				while ((e = r.readEntry()) != null)
					merge(all, e);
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

	/** The port of the first ldap:// address of the configuration entry's presentationAddress. */
	private static int listenPort(List<Entry> entries) throws IOException, LDAPException {
		DN configDn = new DN(CONFIG_DN);
		for (Entry e : entries)
			if (e.getParsedDN().equals(configDn)) {
				String pa = e.getAttributeValue("presentationAddress");
				if (pa == null)
					throw new IOException("The configuration entry has no presentationAddress");
				for (String a : pa.trim().split("\\s+"))
					if (a.toLowerCase().startsWith("ldap://")) {
						String hp = a.substring(7).replaceAll("/$", "");
						int c = hp.lastIndexOf(':');
						if (c < 0)
							return 389;
						try {
							return Integer.parseInt(hp.substring(c + 1));
						} catch (NumberFormatException x) {
							throw new IOException("Bad port in presentationAddress '" + pa + "'");
						}
					}
				throw new IOException("presentationAddress '" + pa + "' has no ldap:// address");
			}
		throw new IOException("No configuration entry " + CONFIG_DN);
	}

	private static InMemoryPasswordEncoder digest(String scheme, String algorithm) throws Exception {
		return new SaltedMessageDigestInMemoryPasswordEncoder("{" + scheme + "}", Base64PasswordEncoderOutputFormatter.getInstance(),
			MessageDigest.getInstance(algorithm), 8, true, true);
	}

	private void run() throws Exception {
		if (!dir.isDirectory())
			throw new IOException("No server folder " + dir);
		File entriesFile = new File(dir, ENTRIES);
		if (!entriesFile.isFile())
			throw new IOException("No " + ENTRIES + " in " + dir);
		File pidFile = new File(dir, PID);
		List<Entry> entries = readEntries(entriesFile);
		port = listenPort(entries);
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
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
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
			public void processModifyRequest(InMemoryInterceptedModifyRequest r) {
				lastRequest = System.currentTimeMillis();
			}

			@Override
			public void processDeleteRequest(InMemoryInterceptedDeleteRequest r) {
				lastRequest = System.currentTimeMillis();
			}

			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) {
				lastRequest = System.currentTimeMillis();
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

	private void changed() {
		if (dirty.compareAndSet(false, true))
			worker.schedule(() -> {
				try {
					save();
				} catch (Exception e) {
					log("save failed: " + e);
				}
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
					Class<?> c = Class.forName("com.briritix.standin.ShadowSupplier");
					Method m = c.getMethod("carryOut", InMemoryDirectoryServer.class, String.class);
					log("shadow update of " + e.getDN());
					m.invoke(null, server, e.getDN());
				} catch (ClassNotFoundException x) {
					log("no shadow supplier available for " + e.getDN());
				} catch (Exception x) {
					log("shadow update of " + e.getDN() + " failed: " + (x.getCause() != null ? x.getCause() : x));
				}
				changed();
			}
		} catch (Exception e) {
			log("shadow poll failed: " + e);
		}
	}

	private static void log(String msg) {
		System.out.println(StaticUtils.encodeGeneralizedTime(new Date()) + " " + msg);
	}
}
