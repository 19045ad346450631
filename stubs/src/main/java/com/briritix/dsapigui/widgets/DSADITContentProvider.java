// Stand-in for the maker's absent directory GUI library: tree content of a server's entries (naming contexts, then children read on demand over LDAP), for picking a DN.
package com.briritix.dsapigui.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

public class DSADITContentProvider implements ITreeContentProvider {
	private final BriritixDirectorySession ds;

	/** The last three arguments are not used. */
	public DSADITContentProvider(BriritixDirectorySession ds, Object a, Object b, Object c) {
		this.ds = ds;
	}


	/** The roots: the server's naming contexts. */
	public Object[] getElements(Object input) {
		if (ds == null) return new Object[0];
		List<DN> ncs = ds.getNamingContexts();
		return ncs == null ? new Object[0] : ncs.toArray();
	}

	public Object[] getChildren(Object parent) {
		return children(parent, 0).toArray();
	}

	public boolean hasChildren(Object element) {
		return !children(element, 1).isEmpty();
	}

	public Object getParent(Object element) {
		// the naming contexts are the roots of the tree
		if (!(element instanceof DN) || ds == null || ds.getNamingContexts().contains(element)) return null;
		try {
			String p = new com.unboundid.ldap.sdk.DN(element.toString()).getParentString();
			return p == null || p.isEmpty() ? null : new DN(p);
		} catch (Exception e) {
			return null;
		}
	}

	/** One-level children of a DN entry, sorted; sizeLimit 0 means all. */
	private List<DN> children(Object parent, int sizeLimit) {
		List<DN> result = new ArrayList<DN>();
		LDAPConnection conn = ds == null ? null : ds.getConnection();
		if (!(parent instanceof DN) || conn == null) return result;
		SearchRequest req = new SearchRequest(parent.toString(), SearchScope.ONE,
				Filter.createPresenceFilter("objectClass"), "1.1");
		req.setSizeLimit(sizeLimit);
		List<SearchResultEntry> entries;
		try {
			SearchResult r = conn.search(req);
			entries = r.getSearchEntries();
		} catch (LDAPSearchException e) {
			entries = e.getSearchEntries();
		}
		for (SearchResultEntry e : entries) {
			try {
				result.add(new DN(e.getDN()));
			} catch (Exception bad) {
				// an entry whose name the DN class refuses is not offered
			}
		}
		Collections.sort(result);
		return result;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
