// Stand-in for the maker's absent directory configuration library: one session's view of the server's configuration subtree (cn=configuration), read over LDAP.
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

public class ConfigManager {
	public enum ConfigObjectClass {
		ALL_CONFIG
	}

	/** Object classes that tell the configuration entries apart. */
	static final String OC_CONFIG = "briritixConfiguration";
	static final String OC_LOG = "briritixLogConfiguration";
	static final String OC_CHANGELOG = "briritixChangelog";
	static final String OC_FAILOVER = "briritixFailover";
	static final String OC_PEER = "briritixPeer";
	static final String OC_GDAM = "briritixGDAM";
	static final String OC_SUPPLIER = "briritixSupplierAgreement";
	static final String OC_CONSUMER = "briritixConsumerAgreement";

	/** Every live manager, so that a commit through one session shows in the others of the same server. */
	private static final Map<ConfigManager, Boolean> live = Collections.synchronizedMap(new WeakHashMap<>());

	private final BriritixDirectorySession ds;
	private final ShadowManager shadowManager;
	private final PeerManager peerManager;
	private final GDAMManager gdamManager;
	private final FailoverManager failoverManager;
	private ConfigEntry configEntry;
	private LogConfigObject logConfig;
	private LDAPChangelogEntry changelog;

	public ConfigManager(BriritixDirectorySession ds) {
		this.ds = ds;
		shadowManager = new ShadowManager(ds);
		peerManager = new PeerManager(ds);
		gdamManager = new GDAMManager(ds);
		failoverManager = new FailoverManager(this);
		live.put(this, Boolean.TRUE);
	}

	/** Passes values committed through one session to the same entry as read by the other sessions of that server. */
	static void committed(ConfigObject o, Map<String, List<String>> changes) {
		if (o.ds == null || o.ds.getAddress() == null)
			return;
		List<ConfigManager> others;
		synchronized (live) {
			others = new ArrayList<>(live.keySet());
		}
		for (ConfigManager m : others)
			if (m.ds != o.ds && m.ds != null && o.ds.getAddress().equals(m.ds.getAddress()))
				for (ConfigObject same : m.objects())
					if (same != o && sameDn(same.entryDn, o.entryDn))
						same.absorb(changes);
	}

	private static boolean sameDn(String a, String b) {
		try {
			return new com.unboundid.ldap.sdk.DN(a).equals(new com.unboundid.ldap.sdk.DN(b));
		} catch (LDAPException e) {
			return a.equalsIgnoreCase(b);
		}
	}

	private List<ConfigObject> objects() {
		List<ConfigObject> l = new ArrayList<>();
		synchronized (this) {
			if (configEntry != null)
				l.add(configEntry);
			if (logConfig != null)
				l.add(logConfig);
			if (changelog != null)
				l.add(changelog);
		}
		if (failoverManager.getFailoverEntry() != null)
			l.add(failoverManager.getFailoverEntry());
		l.addAll(peerManager.get().values());
		l.addAll(gdamManager.get().values());
		l.addAll(shadowManager.getSupplier());
		l.addAll(shadowManager.getConsumer());
		return l;
	}

	BriritixDirectorySession getSession() {
		return ds;
	}

	/** (Re)reads the whole configuration subtree and tells FailoverGroups what this DSA reports. */
	public void loadConfigObject(ConfigObjectClass which) throws ReadFailedException, ConfigOpFailedException {
		LDAPConnection c = ConfigObject.conn(ds);
		Entry root = ConfigObject.read(c, Schema.CONFIG);
		List<SearchResultEntry> all;
		try {
			all = c.search(Schema.CONFIG, SearchScope.SUB, "(objectClass=*)", "*").getSearchEntries();
		} catch (LDAPException e) {
			throw new ReadFailedException("Cannot read the configuration: " + e.getMessage(), e);
		}
		ConfigEntry ce = new ConfigEntry(ds, root);
		LogConfigObject log = null;
		LDAPChangelogEntry cl = null;
		FailoverEntry fe = null;
		List<Entry> peers = new ArrayList<>(), gdams = new ArrayList<>(), indexes = new ArrayList<>(), sups = new ArrayList<>(), cons = new ArrayList<>();
		for (SearchResultEntry e : all) {
			if (e.hasObjectClass(OC_LOG))
				log = new LogConfigObject(ds, e);
			else if (e.hasObjectClass(OC_CHANGELOG))
				cl = new LDAPChangelogEntry(ds, e);
			else if (e.hasObjectClass(OC_FAILOVER))
				fe = new FailoverEntry(ds, e);
			else if (e.hasObjectClass(OC_PEER))
				peers.add(e);
			else if (e.hasObjectClass(OC_GDAM))
				gdams.add(e);
			else if (e.hasObjectClass(GDAMEntry.OC_INDEX))
				indexes.add(e);
			else if (e.hasObjectClass(OC_SUPPLIER))
				sups.add(e);
			else if (e.hasObjectClass(OC_CONSUMER))
				cons.add(e);
		}
		synchronized (this) {
			configEntry = ce;
			logConfig = log;
			changelog = cl;
		}
		failoverManager.set(fe);
		peerManager.set(peers);
		gdamManager.set(gdams, indexes);
		shadowManager.set(sups, cons);
		if (fe != null)
			for (DN member : fe.getFailoverGroupList()) {
				PeerEntry p = peerManager.get(member);
				if (p != null)
					FailoverGroups.knowAddress(member, p.getPresentationAddress());
			}
		reportFailover(ce, fe);
	}

	/** Tells FailoverGroups what the DSA of this configuration entry reports. */
	static void reportFailover(ConfigEntry ce, FailoverEntry fe) {
		DN dsa = ce.getDSADN();
		if (dsa == null)
			return;
		if (fe == null && ce.getFailoverEnabled()) {
			try {
				LDAPConnection c = ConfigObject.conn(ce.ds);
				SearchResultEntry e = c.getEntry(FailoverEntry.RDN + "," + Schema.CONFIG);
				if (e != null)
					fe = new FailoverEntry(ce.ds, e);
			} catch (Exception e) {
				// report without the member list
			}
		}
		FailoverGroups.processInfoFromDSA(dsa, ce, fe);
	}

	public synchronized ConfigEntry getConfigEntry() {
		return configEntry;
	}

	public ShadowManager getShadowManager() {
		return shadowManager;
	}

	public PeerManager getPeerManager() {
		return peerManager;
	}

	public GDAMManager getGdamManager() {
		return gdamManager;
	}

	public FailoverManager getFailoverManager() {
		return failoverManager;
	}

	public synchronized LogConfigObject getLogConfigObject() {
		return logConfig;
	}

	public synchronized LDAPChangelogEntry getLDAPChangelogEntry() {
		return changelog;
	}

	/** Turns change logging on: adds the change-log entry. */
	public LDAPChangelogEntry createLDAPChangelogEntry(int maxEntryAge, int prunePeriod) throws ReadFailedException, ConfigOpFailedException {
		Entry e = new Entry(LDAPChangelogEntry.RDN + "," + Schema.CONFIG, new Attribute("objectClass", "top", OC_CHANGELOG),
				new Attribute("cn", "ldap changelog"), new Attribute(SchemaObjects.changeLogMaxEntryAge.name, String.valueOf(maxEntryAge)),
				new Attribute(SchemaObjects.changeLogPrunePeriod.name, String.valueOf(prunePeriod)));
		try {
			ConfigObject.conn(ds).add(e);
		} catch (LDAPException ex) {
			throw new ConfigOpFailedException("Cannot turn change logging on: " + ex.getMessage(), ex);
		}
		LDAPChangelogEntry cl = new LDAPChangelogEntry(ds, e);
		synchronized (this) {
			changelog = cl;
		}
		return cl;
	}

	/** Turns change logging off: deletes the change-log entry. */
	public void deleteLDAPChangelogEntry() throws ReadFailedException, ConfigOpFailedException {
		try {
			ConfigObject.conn(ds).delete(LDAPChangelogEntry.RDN + "," + Schema.CONFIG);
		} catch (LDAPException ex) {
			throw new ConfigOpFailedException("Cannot turn change logging off: " + ex.getMessage(), ex);
		}
		synchronized (this) {
			changelog = null;
		}
	}
}
