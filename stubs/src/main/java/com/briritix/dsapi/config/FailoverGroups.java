// Stand-in for the maker's absent directory configuration library: the process-wide picture of failover groups, built from what each DSA reported when its configuration was read.
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.PresentationAddress;

public class FailoverGroups {
	public interface FailoverGroupsListener {
		void changeOccurred();
	}

	public enum ErrorType {
		GROUP_HAS_INCONSISTENT_MEMBERSHIP,
		MEMBERSHIP_DISPUTED,
		GROUP_WITHOUT_MASTER
	}

	public static class ErrorInfo {
		private final ErrorType type;
		private final DN group;
		private final DN member;
		private final String text;

		ErrorInfo(ErrorType type, DN group, DN member, String text) {
			this.type = type;
			this.group = group;
			this.member = member;
			this.text = text;
		}

		public static ErrorInfo groupWithoutMaster(DN group) {
			return new ErrorInfo(ErrorType.GROUP_WITHOUT_MASTER, group, null,
					"No member of failover group \"" + group + "\" reports itself as the master");
		}

		public ErrorType getErrorType() {
			return type;
		}

		public DN getGroupWithError() {
			return group;
		}

		public DN getMemberWithError() {
			return member;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** What one DSA last reported. */
	private static class Info {
		DN group;
		DN master;
		Set<DN> members = new LinkedHashSet<>();
	}

	private static final Map<DN, Info> infos = new HashMap<>();
	private static final Map<DN, PresentationAddress> addresses = new HashMap<>();
	private static final List<FailoverGroupsListener> listeners = new CopyOnWriteArrayList<>();

	public static void addListener(FailoverGroupsListener l) {
		if (l != null)
			listeners.add(l);
	}

	private static void changed() {
		for (FailoverGroupsListener l : listeners)
			l.changeOccurred();
	}

	/** Records what a DSA reports: its group (null = in none, or down), the master it believes in and the members it lists. */
	public static void addInfo(DN dsa, DN group, DN reportedMaster, Collection<DN> members) {
		if (dsa == null)
			return;
		synchronized (infos) {
			if (group == null) {
				infos.remove(dsa);
			} else {
				Info i = new Info();
				i.group = group;
				i.master = reportedMaster;
				if (members != null)
					i.members.addAll(members);
				infos.put(dsa, i);
			}
		}
		changed();
	}

	/** Refreshes what is known of a DSA from its configuration (null = the DSA could not be read: forget it). */
	public static void processInfoFromDSA(DN dsa, ConfigEntry ce, FailoverEntry fe) {
		if (dsa == null)
			return;
		if (ce == null) {
			addInfo(dsa, null, null, null);
			return;
		}
		synchronized (infos) {
			addresses.put(dsa, ce.getPA());
		}
		DN group = ce.getFailoverEnabled() ? (fe != null ? fe.getIdentityDN() : ce.getDn("failoverGroup")) : null;
		addInfo(dsa, group, ce.getFailoverMaster(), fe == null ? null : fe.getFailoverGroupList());
	}

	/** Records a DSA's address learnt from another DSA (a peer entry), unless its own report gave one. */
	static void knowAddress(DN dsa, PresentationAddress pa) {
		if (dsa == null || pa == null)
			return;
		synchronized (infos) {
			addresses.putIfAbsent(dsa, pa);
		}
	}

	public static boolean isFailoverParticipant(DN dsa) {
		return getGroupOfDSA(dsa) != null;
	}

	public static DN getGroupOfDSA(DN dsa) {
		synchronized (infos) {
			Info i = dsa == null ? null : infos.get(dsa);
			return i == null ? null : i.group;
		}
	}

	public static DN getReportedMaster(DN dsa) {
		synchronized (infos) {
			Info i = dsa == null ? null : infos.get(dsa);
			return i == null ? null : i.master;
		}
	}

	public static PresentationAddress getPresentationAddress(DN dsa) {
		synchronized (infos) {
			return dsa == null ? null : addresses.get(dsa);
		}
	}

	/** The master most members of the group agree on (null when none). */
	public static DN getProbableMaster(DN group) {
		if (group == null)
			return null;
		synchronized (infos) {
			Map<DN, Integer> votes = new HashMap<>();
			for (Info i : infos.values())
				if (group.equals(i.group) && i.master != null)
					votes.merge(i.master, 1, Integer::sum);
			DN best = null;
			int n = 0;
			for (Map.Entry<DN, Integer> e : votes.entrySet())
				if (e.getValue() > n || (e.getValue() == n && best != null && e.getKey().compareTo(best) < 0)) {
					best = e.getKey();
					n = e.getValue();
				}
			return best;
		}
	}

	/** The probable master, when it also reports itself as the group's master. */
	public static DN getActualMaster(DN group) {
		DN m = getProbableMaster(group);
		if (m == null)
			return null;
		synchronized (infos) {
			Info i = infos.get(m);
			return i != null && group.equals(i.group) && m.equals(i.master) ? m : null;
		}
	}

	public static boolean isActualMaster(DN group, DN dsa) {
		return dsa != null && dsa.equals(getActualMaster(group));
	}

	/** Member list of the group's actual master (null when there is none). */
	public static Set<DN> getProbableMembers(DN group) {
		DN m = getActualMaster(group);
		if (m == null)
			return null;
		synchronized (infos) {
			return new TreeSet<>(infos.get(m).members);
		}
	}

	/** Every DSA known to claim the group, plus the members its master lists. */
	public static Set<DN> getAllMembers(DN group) {
		Set<DN> all = new TreeSet<>();
		if (group == null)
			return all;
		synchronized (infos) {
			for (Map.Entry<DN, Info> e : infos.entrySet())
				if (group.equals(e.getValue().group))
					all.add(e.getKey());
		}
		Set<DN> listed = getProbableMembers(group);
		if (listed != null)
			all.addAll(listed);
		return all;
	}

	public static Set<DN> getFailoverGroups() {
		Set<DN> groups = new TreeSet<>();
		synchronized (infos) {
			for (Info i : infos.values())
				groups.add(i.group);
		}
		return groups;
	}

	/** Inconsistencies between what the members report. */
	public static List<ErrorInfo> getErrors() {
		List<ErrorInfo> errors = new ArrayList<>();
		for (DN g : getFailoverGroups()) {
			Set<DN> listed = getProbableMembers(g);
			if (listed == null) {
				errors.add(ErrorInfo.groupWithoutMaster(g));
				continue;
			}
			boolean inconsistent = false;
			synchronized (infos) {
				for (Map.Entry<DN, Info> e : infos.entrySet()) {
					Info i = e.getValue();
					if (!g.equals(i.group))
						continue;
					if (!listed.contains(e.getKey()))
						errors.add(new ErrorInfo(ErrorType.MEMBERSHIP_DISPUTED, null, e.getKey(), "\"" + e.getKey()
								+ "\" claims membership of failover group \"" + g + "\" but the master does not list it"));
					if (!i.members.isEmpty() && !new TreeSet<>(i.members).equals(listed) || i.master != null
							&& !i.master.equals(getActualMaster(g)))
						inconsistent = true;
				}
			}
			if (inconsistent)
				errors.add(new ErrorInfo(ErrorType.GROUP_HAS_INCONSISTENT_MEMBERSHIP, g, null,
						"The members of failover group \"" + g + "\" disagree about its master or its members"));
		}
		return errors;
	}
}
