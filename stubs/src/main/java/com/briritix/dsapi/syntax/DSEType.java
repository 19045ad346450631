// Stand-in for the maker's absent directory API library: the set of X.500 DSE-type flags of one directory entry; text form = flag names joined by a space.
package com.briritix.dsapi.syntax;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;

import com.briritix.dsapi.BadSyntaxException;

public class DSEType {
	/** The X.501 DSE types. */
	public enum Flag {
		ROOT, GLUE, CP, ENTRY, ALIAS, SUBR, NSSR, SUPR, XR, ADMPOINT, SUBENTRY, SHADOW, IMMSUPR, RHOB, SA, DSSUBENTRY, FAMILYMEMBER
	}

	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

	public DSEType(Flag... flags) {
		for (Flag f : flags)
			this.flags.add(f);
	}

	public DSEType(Collection<Flag> flags) {
		this.flags.addAll(flags);
	}

	/** Parses flag names separated by spaces or commas, ignoring case. */
	public DSEType(String text) throws BadSyntaxException {
		if (text != null)
			for (String s : text.trim().split("[\\s,]+")) {
				if (s.isEmpty())
					continue;
				try {
					flags.add(Flag.valueOf(s.toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException e) {
					throw new BadSyntaxException("Unknown DSE type '" + s + "'");
				}
			}
	}

	public boolean hasFlag(Flag f) {
		return flags.contains(f);
	}

	public void setFlag(Flag f) {
		flags.add(f);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DSEType && flags.equals(((DSEType) o).flags);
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
