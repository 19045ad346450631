// Stand-in for the maker's absent directory API library: the user's saved list of bind profiles.
package com.briritix.dsapi.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.OperationFailedException;

public class BindProfileList implements Iterable<BindProfile> {
	private final List<BindProfile> profiles = new ArrayList<>();

	public BindProfileList() {
	}

	/** The profile whose known DSA DN equals dn; null when none or dn is null. */
	public synchronized BindProfile getProfile(DN dn) {
		if (dn == null)
			return null;
		for (BindProfile p : profiles)
			if (dn.equals(p.getKnownDsaDN()))
				return p;
		return null;
	}

	/** A snapshot of the profiles, managed and known. */
	public synchronized List<BindProfile> getProfiles() {
		return new ArrayList<>(profiles);
	}

	@Override
	public synchronized Iterator<BindProfile> iterator() {
		return getProfiles().iterator();
	}

	/** Whether the list's store is protected by a passphrase (so passwords may be kept in it). */
	public boolean hasPassphrase() {
		return BriritixBindProfiles.hasPassphrase();
	}

	public synchronized void removeBindProfile(BindProfile p) {
		profiles.remove(p);
	}

	/** Changes p's display name so that no other profile in the list has the same name. */
	public synchronized void makeNameUnique(BindProfile p) {
		String base = p.getDisplayName() == null || p.getDisplayName().trim().isEmpty() ? "Bind profile" : p.getDisplayName().trim();
		String name = base;
		for (int n = 2; nameTaken(name, p); n++)
			name = base + " (" + n + ")";
		p.setDisplayName(name);
	}

	private boolean nameTaken(String name, BindProfile except) {
		for (BindProfile o : profiles)
			if (o != except && name.equalsIgnoreCase(o.getDisplayName()))
				return true;
		return false;
	}

	public synchronized void addProfile(BindProfile p) throws OperationFailedException {
		if (p == null)
			throw new OperationFailedException("No bind profile to add");
		if (profiles.contains(p))
			throw new OperationFailedException("The bind profile '" + p.getDisplayName() + "' is already in the list");
		if (p.getDisplayName() == null || nameTaken(p.getDisplayName(), p))
			throw new OperationFailedException("A bind profile needs a unique name: '" + p.getDisplayName() + "'");
		profiles.add(p);
	}

	/** Replaces the contents with the given profiles (used when the store is read). */
	synchronized void setProfiles(List<BindProfile> list) {
		profiles.clear();
		profiles.addAll(list);
	}

	/** Writes the list to the bind-profile store. */
	public void saveConfiguration() throws IOException {
		BriritixBindProfiles.save(this);
	}
}
