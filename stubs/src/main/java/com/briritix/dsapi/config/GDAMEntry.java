// Stand-in for the maker's absent directory configuration library: one database backend (GDAM) of the DSA, with its index entries below it.
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

public class GDAMEntry extends ConfigObject {
	static final String STATE_BUILT = "built";
	static final String STATE_NOT_BUILT = "not built";
	static final String OC_INDEX = "briritixIndex";
	private final Map<String, IndexEntry> indexes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	GDAMEntry(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	public DN getDN() {
		return toDN(entryDn);
	}

	public String getName() {
		return str("cn");
	}

	public GDAMType getGDAMType() {
		String s = str("gdamType");
		for (GDAMType t : GDAMType.values())
			if (t.name().equalsIgnoreCase(s))
				return t;
		return GDAMType.defaultGDAMType;
	}

	public Integer getMaxLoadThreads() {
		return getInt("maxLoadThreads");
	}

	public void setMaxLoadThreads(Integer v) {
		setInt("maxLoadThreads", v);
	}

	public Integer getMaxEntriesPerFile() {
		return getInt("maxEntriesPerFile");
	}

	public void setMaxEntriesPerFile(Integer v) {
		setInt("maxEntriesPerFile", v);
	}

	public Integer getCheckpointInterval() {
		return getInt("checkpointInterval");
	}

	public void setCheckpointInterval(Integer v) {
		setInt("checkpointInterval", v);
	}

	/** Checkpoint times, as decimal seconds since midnight. */
	public List<String> getCheckpointSchedule() {
		return values("checkpointSchedule");
	}

	public void setCheckpointSchedule(List<String> times) throws BadValueException {
		List<String> v = new ArrayList<>();
		if (times != null)
			for (String s : times) {
				int t;
				try {
					t = Integer.parseInt(s.trim());
				} catch (NumberFormatException e) {
					throw new BadValueException("Not a time of day in seconds: " + s);
				}
				if (t < 0 || t >= 24 * 3600)
					throw new BadValueException("Time of day out of range (0 to 86399 seconds): " + s);
				v.add(String.valueOf(t));
			}
		// kept in time order, so that the same times given in another order are no change
		v.sort(java.util.Comparator.comparingInt(Integer::parseInt));
		setValues("checkpointSchedule", v);
	}

	/** With true, the next commit (re)builds the indexes. */
	public void setBuildIndex(boolean b) {
		setBool("buildIndex", b ? Boolean.TRUE : null);
	}

	@Override
	public void commit() throws ConfigOpFailedException {
		boolean build = isTrue("buildIndex");
		setBool("buildIndex", null);
		super.commit();
		if (build) {
			try {
				LDAPConnection c = conn(ds);
				for (SearchResultEntry e : c.search(entryDn, SearchScope.ONE, "(objectClass=*)").getSearchEntries())
					c.modify(e.getDN(), new Modification(ModificationType.REPLACE, "indexState", STATE_BUILT));
			} catch (ReadFailedException e) {
				throw new ConfigOpFailedException(e.getMessage(), e.getCause());
			} catch (LDAPException e) {
				throw new ConfigOpFailedException("Cannot build the indexes: " + e.getMessage(), e);
			}
		}
	}

	public void loadIndexes() throws DSAPIException {
		try {
			setIndexes(conn(ds).search(entryDn, SearchScope.ONE, "(objectClass=*)").getSearchEntries());
		} catch (LDAPException e) {
			throw new ReadFailedException("Cannot read the indexes of " + entryDn + ": " + e.getMessage(), e);
		}
	}

	/** Keeps, as this database's indexes, those of the given index entries that lie below it. */
	void setIndexes(List<? extends Entry> entries) {
		DN dn = getDN();
		synchronized (indexes) {
			indexes.clear();
			for (Entry e : entries) {
				DN below = toDN(e.getDN());
				if (below != null && below.isChildOf(dn)) {
					IndexEntry i = new IndexEntry(e);
					indexes.put(i.getName(), i);
				}
			}
		}
	}

	public Map<String, IndexEntry> getIndexes() {
		synchronized (indexes) {
			return new TreeMap<>(indexes);
		}
	}

	public IndexEntry createIndex(AttributeType at, IndexEntry.IndexMatchType match) throws DSAPIException {
		String name = at.getAttributeTypeName() + "-" + match.name().toLowerCase();
		try {
			String dn = new com.unboundid.ldap.sdk.DN(new RDN("cn", name), new com.unboundid.ldap.sdk.DN(entryDn)).toString();
			Entry e = new Entry(dn, new Attribute("objectClass", "top", OC_INDEX), new Attribute("cn", name),
					new Attribute("indexAttribute", at.getAttributeTypeName()), new Attribute("indexMatch", match.name()),
					new Attribute("indexState", STATE_NOT_BUILT));
			conn(ds).add(e);
			IndexEntry i = new IndexEntry(e);
			synchronized (indexes) {
				indexes.put(name, i);
			}
			return i;
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot create the index " + name + ": " + e.getMessage(), e);
		}
	}

	public void deleteIndex(String indexName) throws DSAPIException {
		try {
			String dn = new com.unboundid.ldap.sdk.DN(new RDN("cn", indexName), new com.unboundid.ldap.sdk.DN(entryDn)).toString();
			conn(ds).delete(dn);
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot delete the index " + indexName + ": " + e.getMessage(), e);
		}
		synchronized (indexes) {
			indexes.remove(indexName);
		}
	}

	@Override
	public String toString() {
		return getName() + " (" + getGDAMType() + ")";
	}
}
