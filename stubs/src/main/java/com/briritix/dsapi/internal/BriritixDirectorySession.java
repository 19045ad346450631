// Stand-in for the maker's absent directory API library: one LDAP session to one directory server, with the server's own information read from its entries.
package com.briritix.dsapi.internal;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.NotImplementedException;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.IncorrectVersionException;
import com.briritix.dsapi.config.ReadFailedException;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.EXTERNALBindRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

public class BriritixDirectorySession {
	/** Where the server keeps its own information. */
	public static final String SERVER_INFO_DN = "cn=server information,cn=configuration";
	public static final String CONFIG_DN = "cn=configuration";
	/** The configuration version (its leading number) that this library understands. */
	public static final int SUPPORTED_CONFIG_VERSION = 1;

	private final String addressText;
	private BindProfileAddress address;
	private LDAPConnection conn;
	private DN serverDN;
	private ConfigManager configManager;
	private long lastReconnect;
	private static final long RECONNECT_INTERVAL_MS = 3000;

	private List<DN> namingContexts = Collections.emptyList();
	private List<String> saslMechanisms = Collections.emptyList();
	private List<String> tlsDefault = Collections.emptyList();
	private List<String> tlsAvailable = Collections.emptyList();
	private List<String> pwdComparators = Collections.emptyList();
	private List<String> pwdGenerators = Collections.emptyList();
	private byte[] serverCertificate;
	private List<byte[]> trustAnchors;
	private List<byte[]> certificates;
	private String dsaDir;

	public BriritixDirectorySession(String address) {
		addressText = address;
		try {
			this.address = new BindProfileAddress(address);
		} catch (BadSyntaxException e) {
			this.address = null;
		}
	}

	public BriritixDirectorySession(BindProfileAddress address) {
		this.addressText = address.toString();
		this.address = address;
	}

	public BindProfileAddress getAddress() {
		return address;
	}

	/** Anonymous bind (args may be null). */
	public void bind(CommonArgs args) throws NotImplementedException, DSAPIException {
		connectAndBind(args, new SimpleBindRequest(), null);
	}

	/** Simple bind with a DN and password. */
	public void bind(String bindDN, String password, CommonArgs args) throws DSAPIException {
		connectAndBind(args, new SimpleBindRequest(bindDN, password), null);
	}

	/** Strong bind: TLS client authentication with the given key managers, then SASL EXTERNAL. */
	public void bindWithIdentity(KeyManager keyManager, CommonArgs args) throws DSAPIException {
		connectAndBind(args, new EXTERNALBindRequest(), keyManager);
	}

	private synchronized void connectAndBind(CommonArgs args, BindRequest request, KeyManager km) throws DSAPIException {
		unbind();
		if (address == null)
			throw new DSAPIException("Bad directory server address '" + addressText + "'");
		int timeout = args == null ? new CommonArgs().getTimeLimitMillis() : args.getTimeLimitMillis();
		LDAPConnectionOptions opts = new LDAPConnectionOptions();
		opts.setConnectTimeoutMillis(timeout);
		opts.setResponseTimeoutMillis(timeout);
		// the stand-in server restarts in place when it takes on a new naming context; carry on after it
		opts.setAutoReconnect(true);
		SocketFactory sf = null;
		if (address.isSecure() || km != null) {
			try {
				sf = new SSLUtil(km, new TrustAllTrustManager()).createSSLSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new DSAPIException("Cannot set up TLS for " + address + ": " + e.getMessage(), e);
			}
		}
		LDAPConnection c = new LDAPConnection(sf, opts);
		try {
			c.connect(address.getHost(), address.getPort());
		} catch (LDAPException e) {
			c.close();
			throw new DSAPIException("Cannot connect to " + address + ": " + e.getExceptionMessage(), e);
		}
		try {
			c.bind(request);
		} catch (LDAPException e) {
			c.close();
			if (e.getResultCode() == ResultCode.AUTH_METHOD_NOT_SUPPORTED)
				throw new NotImplementedException("The directory server at " + address + " does not support this bind: " + message(e), e);
			throw new DSAPIException("Bind to " + address + " failed: " + message(e), e);
		}
		conn = c;
		try {
			readInfo();
		} catch (LDAPException e) {
			unbind();
			throw new DSAPIException("Cannot read the directory server's information at " + address + ": " + message(e), e);
		}
	}

	private static String message(LDAPException e) {
		String d = e.getDiagnosticMessage();
		return e.getResultCode().getName() + (d == null ? "" : " (" + d + ")");
	}

	public synchronized void unbind() {
		if (conn != null) {
			conn.close();
			conn = null;
		}
	}

	/**
	 * True while the connection stands; false after unbind or once the server has gone. A dropped connection is
	 * re-established once (at most every few seconds) with the same credentials, as when the server restarted.
	 */
	public synchronized boolean isBound() {
		if (conn == null)
			return false;
		if (conn.isConnected())
			return true;
		long now = System.currentTimeMillis();
		if (now - lastReconnect < RECONNECT_INTERVAL_MS)
			return false;
		lastReconnect = now;
		return reconnect();
	}

	private boolean reconnect() {
		try {
			conn.reconnect();
			return true;
		} catch (LDAPException e) {
			return false;
		}
	}

	/** After the connection dropped: tries to reconnect for up to waitMillis (the server may be restarting). */
	private synchronized boolean reconnectWithin(long waitMillis) {
		if (conn == null)
			return false;
		long end = System.currentTimeMillis() + waitMillis;
		do {
			if (conn.isConnected() || reconnect())
				return true;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public synchronized LDAPConnection getConnection() {
		return isBound() ? conn : null;
	}

	public DN getDirectoryServerDN() {
		return serverDN;
	}

	/** Checks the server's configuration version and makes a new ConfigManager for this session. */
	public ConfigManager initConfigManager() throws IncorrectVersionException, ReadFailedException {
		LDAPConnection c = getConnection();
		if (c == null)
			throw new ReadFailedException("Cannot read the configuration version", new NotBoundException("The session is not bound"));
		String version;
		try {
			Entry e;
			try {
				e = c.getEntry(CONFIG_DN, "configVersion");
			} catch (LDAPException x) {
				if (x.getResultCode() != ResultCode.SERVER_DOWN || !reconnectWithin(3000))
					throw x;
				e = c.getEntry(CONFIG_DN, "configVersion");
			}
			if (e == null)
				throw new ReadFailedException("Cannot read the configuration version",
					new com.briritix.dsapi.NoSuchEntryException("No entry " + CONFIG_DN));
			version = e.getAttributeValue("configVersion");
		} catch (LDAPException e) {
			throw new ReadFailedException("Cannot read the configuration version: " + message(e), e);
		}
		if (version == null)
			throw new IncorrectVersionException("The directory server publishes no configuration version");
		String lead = version.trim().split("[^0-9]", 2)[0];
		if (lead.isEmpty() || Integer.parseInt(lead) != SUPPORTED_CONFIG_VERSION)
			throw new IncorrectVersionException("The directory server's configuration version " + version
				+ " is not supported (supported: " + SUPPORTED_CONFIG_VERSION + ")");
		configManager = new ConfigManager(this);
		return configManager;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	/** Rereads the server's own information. */
	public void loadBriritixInfo() throws ReadFailedException {
		if (!isBound())
			throw new ReadFailedException("Cannot read the directory server's information", new NotBoundException("The session is not bound"));
		try {
			readInfo();
		} catch (LDAPException e) {
			if (e.getResultCode() != ResultCode.SERVER_DOWN || !reconnectWithin(3000))
				throw new ReadFailedException("Cannot read the directory server's information: " + message(e), e);
			try {
				readInfo();
			} catch (LDAPException e2) {
				throw new ReadFailedException("Cannot read the directory server's information: " + message(e2), e2);
			}
		}
	}

	private synchronized void readInfo() throws LDAPException {
		LDAPConnection c = conn;
		if (c == null)
			throw new LDAPException(ResultCode.SERVER_DOWN, "not bound");
		Entry info = c.getEntry(SERVER_INFO_DN, "*");
		Entry root = c.getRootDSE();
		DN self = null;
		if (info != null && info.getAttributeValue("dsaName") != null)
			self = parse(info.getAttributeValue("dsaName"));
		if (self == null) {
			Entry config = c.getEntry(CONFIG_DN, "dsaDN");
			if (config != null && config.getAttributeValue("dsaDN") != null)
				self = parse(config.getAttributeValue("dsaDN"));
		}
		serverDN = self;
		List<DN> ncs = new ArrayList<>();
		if (root != null && root.getAttributeValues("namingContexts") != null)
			for (String s : root.getAttributeValues("namingContexts")) {
				DN d = parse(s);
				if (d != null && !d.equals(self))
					ncs.add(d);
			}
		// the areas this server receives as a shadow consumer are naming contexts of it too
		try {
			for (SearchResultEntry e : c.search(CONFIG_DN, SearchScope.SUB,
					"(&(objectClass=briritixConsumerAgreement)(shadowPrefix=*))", "shadowPrefix").getSearchEntries()) {
				DN d = parse(e.getAttributeValue("shadowPrefix"));
				if (d != null && !ncs.contains(d))
					ncs.add(d);
			}
		} catch (LDAPException e) {
			if (e.getResultCode() == ResultCode.SERVER_DOWN)
				throw e;
		}
		namingContexts = Collections.unmodifiableList(ncs);
		saslMechanisms = values(info, "saslInstalledMechanisms");
		tlsDefault = suiteCodes(values(info, "tlsDefaultCipherSuites"));
		tlsAvailable = suiteCodes(values(info, "tlsAvailableCipherSuites"));
		pwdComparators = values(info, "pwdSchemeComparators");
		pwdGenerators = values(info, "pwdSchemeGenerators");
		dsaDir = info == null ? null : info.getAttributeValue("dsaDirectory");
		serverCertificate = info == null ? null : info.getAttributeValueBytes("strongAuthServerCertificate;binary");
		boolean advertised = info != null && "TRUE".equalsIgnoreCase(info.getAttributeValue("strongAuthAdvertised"));
		trustAnchors = advertised ? binaries(info, "strongAuthTrustAnchors;binary") : null;
		certificates = advertised ? binaries(info, "strongAuthCertificates;binary") : null;
	}

	private static DN parse(String s) {
		try {
			return new DN(s);
		} catch (BadDNException e) {
			return null;
		}
	}

	/** Cipher suites as their codes in decimal (the server may name them as the JDK does); suites without a known code are left out. */
	private static List<String> suiteCodes(List<String> suites) {
		List<String> codes = new ArrayList<>();
		for (String s : suites)
			if (s.matches("\\d+"))
				codes.add(s);
			else
				for (com.briritix.crypto.x509.CryptoUtils.CIPHER_SUITES c : com.briritix.crypto.x509.CryptoUtils.CIPHER_SUITES.values())
					if (c.name().equals(s))
						codes.add(String.valueOf(c.getValue()));
		return Collections.unmodifiableList(codes);
	}

	private static List<String> values(Entry e, String attr) {
		String[] v = e == null ? null : e.getAttributeValues(attr);
		return v == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(v));
	}

	private static List<byte[]> binaries(Entry e, String attr) {
		byte[][] v = e == null ? null : e.getAttributeValueByteArrays(attr);
		return v == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(v));
	}

	private void checkBound() throws NotBoundException {
		if (!isBound())
			throw new NotBoundException("The session to " + addressText + " is not bound");
	}

	/** The naming contexts the server holds; never null. */
	public List<DN> getNamingContexts() {
		return namingContexts;
	}

	public byte[] getStrongAuthServerCertificate() throws DSAPIException {
		checkBound();
		if (serverCertificate == null)
			throw new DSAPIException("The directory server at " + addressText + " has no strong-authentication certificate");
		return serverCertificate;
	}

	public List<byte[]> getStrongAuthTrustAnchors() throws NotImplementedException, NotBoundException {
		checkBound();
		if (trustAnchors == null)
			throw new NotImplementedException("the directory server at " + addressText + " publishes no trust anchors");
		return trustAnchors;
	}

	public List<byte[]> getStrongAuthCertificates() throws NotImplementedException, NotBoundException {
		checkBound();
		if (certificates == null)
			throw new NotImplementedException("the directory server at " + addressText + " publishes no certificates");
		return certificates;
	}

	public List<String> getPwdAvailableSchemeComparators() throws NotBoundException {
		checkBound();
		return pwdComparators;
	}

	public List<String> getPwdAvailableSchemeGenerators() throws NotBoundException {
		checkBound();
		return pwdGenerators;
	}

	public List<String> getSaslInstalledMechanisms() throws NotBoundException {
		checkBound();
		return saslMechanisms;
	}

	public List<String> getTlsDefaultCipherSuites() throws NotBoundException {
		checkBound();
		return tlsDefault;
	}

	public Collection<String> getTlsAvailableCipherSuites() {
		return tlsAvailable;
	}

	/** The server's folder on the local disk, as the server reports it. */
	public String getBriritixDsaDir() {
		return dsaDir;
	}

	/** True when the server runs on this machine and its folder is here. */
	public boolean isServerOnLocalSystem() {
		if (dsaDir == null || address == null || !new File(dsaDir).isDirectory())
			return false;
		try {
			InetAddress ia = InetAddress.getByName(address.getHost());
			return ia.isLoopbackAddress() || ia.isAnyLocalAddress() || NetworkInterface.getByInetAddress(ia) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
