// Stand-in for the maker's absent directory configuration library: common part of the configuration objects, each a local copy of one entry under cn=configuration with a baseline to compare and write back.
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.NoSuchEntryException;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;

abstract class ConfigObject {
	final BriritixDirectorySession ds;
	final String entryDn;
	private Map<String, List<String>> base = newMap();
	private Map<String, List<String>> local = newMap();

	ConfigObject(BriritixDirectorySession ds, Entry e) {
		this.ds = ds;
		this.entryDn = e.getDN();
		fill(e);
	}

	private static Map<String, List<String>> newMap() {
		return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	synchronized void fill(Entry e) {
		base = newMap();
		for (Attribute a : e.getAttributes()) {
			List<String> v = new ArrayList<>();
			for (String s : a.getValues())
				v.add(s);
			base.put(a.getBaseName(), v);
		}
		local = copy(base);
	}

	private static Map<String, List<String>> copy(Map<String, List<String>> m) {
		Map<String, List<String>> c = newMap();
		for (Map.Entry<String, List<String>> e : m.entrySet())
			c.put(e.getKey(), new ArrayList<>(e.getValue()));
		return c;
	}

	static LDAPConnection conn(BriritixDirectorySession ds) throws ReadFailedException {
		LDAPConnection c = ds == null ? null : ds.getConnection();
		if (c == null || !c.isConnected())
			throw new ReadFailedException("Not connected to the directory server", new NotBoundException("The session is not bound"));
		return c;
	}

	static Entry read(LDAPConnection c, String dn) throws ReadFailedException {
		try {
			SearchResultEntry e = c.getEntry(dn, "*");
			if (e == null)
				throw new ReadFailedException("Cannot read " + dn, new NoSuchEntryException("No such entry: " + dn));
			return e;
		} catch (LDAPException e) {
			throw new ReadFailedException("Cannot read " + dn + ": " + e.getMessage(), e);
		}
	}

	// ---- local values

	synchronized List<String> values(String a) {
		List<String> v = local.get(a);
		return v == null ? new ArrayList<>() : new ArrayList<>(v);
	}

	synchronized String str(String a) {
		List<String> v = local.get(a);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	synchronized void setValues(String a, List<String> v) {
		if (v == null || v.isEmpty())
			local.remove(a);
		else
			local.put(a, new ArrayList<>(v));
	}

	void setStr(String a, String s) {
		setValues(a, s == null || s.isEmpty() ? null : List.of(s));
	}

	Integer getInt(String a) {
		String s = str(a);
		try {
			return s == null ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	void setInt(String a, Integer i) {
		setStr(a, i == null ? null : i.toString());
	}

	Boolean getBool(String a) {
		String s = str(a);
		return s == null ? null : Boolean.valueOf(s.trim().equalsIgnoreCase("TRUE"));
	}

	boolean isTrue(String a) {
		return Boolean.TRUE.equals(getBool(a));
	}

	void setBool(String a, Boolean b) {
		setStr(a, b == null ? null : (b ? "TRUE" : "FALSE"));
	}

	DN getDn(String a) {
		return toDN(str(a));
	}

	void setDn(String a, DN dn) {
		setStr(a, dn == null ? null : dn.toString());
	}

	AttributeType getAt(String a) {
		String s = str(a);
		try {
			return s == null ? null : new AttributeType(s);
		} catch (Exception e) {
			return null;
		}
	}

	void setAt(String a, AttributeType t) {
		setStr(a, t == null ? null : t.getAttributeTypeName());
	}

	static DN toDN(String s) {
		try {
			return s == null ? null : new DN(s);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- baseline, write back, re-read

	/** True when the local value of attribute a differs from the baseline. */
	synchronized boolean changed(String a) {
		List<String> l = local.get(a), b = base.get(a);
		return l == null ? b != null : !l.equals(b);
	}

	public synchronized boolean hasChanges() {
		return !modifications().isEmpty();
	}

	private synchronized List<Modification> modifications() {
		List<Modification> mods = new ArrayList<>();
		for (String a : base.keySet())
			if (!local.containsKey(a))
				mods.add(new Modification(ModificationType.DELETE, a));
		for (Map.Entry<String, List<String>> e : local.entrySet())
			if (!e.getValue().equals(base.get(e.getKey())))
				mods.add(new Modification(ModificationType.REPLACE, e.getKey(), e.getValue().toArray(new String[0])));
		return mods;
	}

	/** Writes the local changes to the entry; they become the new baseline. */
	public void commit() throws ConfigOpFailedException {
		List<Modification> mods;
		Map<String, List<String>> now;
		synchronized (this) {
			mods = modifications();
			now = copy(local);
		}
		if (!mods.isEmpty()) {
			try {
				conn(ds).modify(entryDn, mods);
			} catch (ReadFailedException e) {
				throw new ConfigOpFailedException(e.getMessage(), e.getCause());
			} catch (LDAPException e) {
				throw new ConfigOpFailedException("Cannot update " + entryDn + ": " + e.getMessage(), e);
			}
			Map<String, List<String>> changes = newMap();
			synchronized (this) {
				for (String a : base.keySet())
					if (!now.containsKey(a))
						changes.put(a, null);
				for (Map.Entry<String, List<String>> e : now.entrySet())
					if (!e.getValue().equals(base.get(e.getKey())))
						changes.put(e.getKey(), e.getValue());
				base = now;
			}
			ConfigManager.committed(this, changes);
		}
	}

	/** Takes in values another session of the same DSA committed; local edits of those attributes are kept. */
	synchronized void absorb(Map<String, List<String>> changes) {
		for (Map.Entry<String, List<String>> e : changes.entrySet()) {
			String a = e.getKey();
			boolean edited = changed(a);
			if (e.getValue() == null)
				base.remove(a);
			else
				base.put(a, new ArrayList<>(e.getValue()));
			if (!edited) {
				if (e.getValue() == null)
					local.remove(a);
				else
					local.put(a, new ArrayList<>(e.getValue()));
			}
		}
	}

	/** Re-reads the entry from the server, dropping local edits. */
	public void load(Object unused) throws ConfigOpFailedException {
		try {
			fill(read(conn(ds), entryDn));
		} catch (ReadFailedException e) {
			throw new ConfigOpFailedException(e.getMessage(), e.getCause());
		}
	}
}
