// Stand-in for the maker's absent directory GUI library: writes a server subtree from a session's LDAP connection to a file as LDIF.
package com.briritix.dsapigui;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFWriter;

public class DsapiGuiUtils {

	/**
	 * Writes the entries at and below baseDN to the file as LDIF (parents before children), then
	 * reports the outcome in a dialog.
	 * @param maxEntries the most entries to write; -1 for no limit
	 * @param wholeSubtree true for the whole subtree, false for the base entry and its children only
	 * @param append true to add to the end of the file rather than replace it
	 * @param operational true to include operational attributes
	 * @param unused not used
	 */
	public static void doLDIFDump(final BriritixDirectorySession ds, Shell shell, final String ldifFileName, final DN baseDN,
			final int maxEntries, final boolean wholeSubtree, final boolean append, final boolean operational, Object unused) {
		final LDAPConnection conn = ds == null ? null : ds.getConnection();
		if (conn == null) {
			MessageDialog.openError(shell, "LDIF Dump", "Not connected to the directory server.");
			return;
		}
		final int[] written = new int[1];
		final Exception[] failure = new Exception[1];
		Runnable work = new Runnable() {
			public void run() {
				try {
					written[0] = dump(conn, ldifFileName, baseDN, maxEntries, wholeSubtree, append, operational);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		Display display = shell != null ? shell.getDisplay() : Display.getCurrent();
		if (display != null) BusyIndicator.showWhile(display, work);
		else work.run();
		if (failure[0] != null) {
			MessageDialog.openError(shell, "LDIF Dump", "Failed to dump " + baseDN + " to " + ldifFileName + ":\n"
					+ failure[0].getMessage());
		} else {
			MessageDialog.openInformation(shell, "LDIF Dump", "Wrote " + written[0] + " entries below " + baseDN
					+ " to " + ldifFileName + ".");
		}
	}

	private static int dump(LDAPConnection conn, String fileName, DN baseDN, int maxEntries, boolean wholeSubtree,
			boolean append, boolean operational) throws Exception {
		SearchRequest req = new SearchRequest(baseDN.toString(), wholeSubtree ? SearchScope.SUB : SearchScope.ONE,
				"(objectClass=*)", operational ? new String[] { "*", "+" } : new String[] { "*" });
		if (maxEntries > 0) req.setSizeLimit(maxEntries);
		List<SearchResultEntry> entries = new ArrayList<SearchResultEntry>();
		if (!wholeSubtree) {
			// the base entry itself, then its children
			SearchRequest base = new SearchRequest(baseDN.toString(), SearchScope.BASE, "(objectClass=*)",
					operational ? new String[] { "*", "+" } : new String[] { "*" });
			entries.addAll(conn.search(base).getSearchEntries());
		}
		SearchResult r = conn.search(req);
		entries.addAll(r.getSearchEntries());
		Collections.sort(entries, new Comparator<SearchResultEntry>() {
			public int compare(SearchResultEntry a, SearchResultEntry b) {
				try {
					return Integer.compare(a.getParsedDN().getRDNs().length, b.getParsedDN().getRDNs().length);
				} catch (Exception e) {
					return 0;
				}
			}
		});
		if (maxEntries > 0 && entries.size() > maxEntries) entries = entries.subList(0, maxEntries);
		File file = new File(fileName);
		LDIFWriter w = new LDIFWriter(new FileOutputStream(file, append));
		try {
			for (SearchResultEntry e : entries) {
				w.writeEntry(e);
			}
		} finally {
			w.close();
		}
		return entries.size();
	}
}
