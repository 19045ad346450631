// Stand-in for the maker's absent directory API library: the set of SNMP monitoring options a DSA publishes; text form = option names joined by a space.
package com.briritix.dsapi.syntax;

import java.util.EnumSet;
import java.util.Locale;

import com.briritix.dsapi.BadSyntaxException;

public class MonitorMode {
	/** COUNTERS: operation counters; ASSOCS: association tracking. */
	public enum Flag {
		COUNTERS, ASSOCS
	}

	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

	public MonitorMode() {
	}

	/** Parses option names separated by spaces or commas, ignoring case. */
	public MonitorMode(String text) throws BadSyntaxException {
		if (text != null)
			for (String s : text.trim().split("[\\s,]+")) {
				if (s.isEmpty())
					continue;
				try {
					flags.add(Flag.valueOf(s.toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException e) {
					throw new BadSyntaxException("Unknown monitor mode '" + s + "'");
				}
			}
	}

	public void setFlag(Flag f) {
		flags.add(f);
	}

	public void clearFlag(Flag f) {
		flags.remove(f);
	}

	public boolean hasFlag(Flag f) {
		return flags.contains(f);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MonitorMode && flags.equals(((MonitorMode) o).flags);
	}

	@Override
	public int hashCode() {
		return flags.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Flag f : flags)
			sb.append(sb.length() > 0 ? " " : "").append(f.name().toLowerCase(Locale.ROOT));
		return sb.toString();
	}
}
