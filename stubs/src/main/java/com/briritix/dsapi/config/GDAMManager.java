// Stand-in for the maker's absent directory configuration library: the DSA's database backends (cn=gdams,cn=configuration), keyed by entry DN.
package com.briritix.dsapi.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

public class GDAMManager {
	static final String CONTAINER = "cn=gdams," + Schema.CONFIG;
	private final BriritixDirectorySession ds;
	private final Map<DN, GDAMEntry> gdams = new LinkedHashMap<>();

	GDAMManager(BriritixDirectorySession ds) {
		this.ds = ds;
	}

	/** Keeps the databases read, each with those of the index entries read that lie below it. */
	synchronized void set(List<Entry> entries, List<Entry> indexes) {
		gdams.clear();
		for (Entry e : entries) {
			GDAMEntry g = new GDAMEntry(ds, e);
			g.setIndexes(indexes);
			if (g.getDN() != null)
				gdams.put(g.getDN(), g);
		}
	}

	public synchronized GDAMEntry get(DN dn) {
		return dn == null ? null : gdams.get(dn);
	}

	public GDAMEntry get(String dn) {
		return get(ConfigObject.toDN(dn));
	}

	public synchronized Map<DN, GDAMEntry> get() {
		return new LinkedHashMap<>(gdams);
	}

	/** Adds a database backend named name, keeping its data under the folder name dataName. */
	public GDAMEntry create(String name, String dataName, GDAMType type) throws DSAPIException {
		try {
			String dn = new com.unboundid.ldap.sdk.DN(new RDN("cn", name), new com.unboundid.ldap.sdk.DN(CONTAINER)).toString();
			Entry e = new Entry(dn, new Attribute("objectClass", "top", ConfigManager.OC_GDAM), new Attribute("cn", name),
					new Attribute("gdamType", (type == null ? GDAMType.defaultGDAMType : type).name()));
			if (dataName != null && !dataName.isEmpty())
				e.addAttribute("gdamDataName", dataName);
			ConfigObject.conn(ds).add(e);
			GDAMEntry g = new GDAMEntry(ds, e);
			synchronized (this) {
				gdams.put(g.getDN(), g);
			}
			return g;
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot create the database " + name + ": " + e.getMessage(), e);
		}
	}
}
