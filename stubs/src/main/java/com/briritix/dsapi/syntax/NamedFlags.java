// Stand-in for the maker's absent directory API library: what its flag-set syntaxes share (a set of named flags; text form = lower-case names joined by a space).
package com.briritix.dsapi.syntax;

import java.util.EnumSet;
import java.util.Locale;

import com.briritix.dsapi.BadSyntaxException;

public abstract class NamedFlags<F extends Enum<F>> {
	private final Class<F> type;
	final EnumSet<F> flags;

	NamedFlags(Class<F> type) {
		this.type = type;
		flags = EnumSet.noneOf(type);
	}

	/** Adds the flags named in text (separated by spaces or commas, any case); an unknown name is "Unknown WHAT 'name'". */
	void parse(String text, String what) throws BadSyntaxException {
		if (text != null)
			for (String s : text.trim().split("[\\s,]+")) {
				if (s.isEmpty())
					continue;
				try {
					flags.add(Enum.valueOf(type, s.toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException e) {
					throw new BadSyntaxException("Unknown " + what + " '" + s + "'");
				}
			}
	}

	public boolean hasFlag(F f) {
		return flags.contains(f);
	}

	public void setFlag(F f) {
		flags.add(f);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && flags.equals(((NamedFlags<?>) o).flags);
	}

	@Override
	public int hashCode() {
		return flags.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (F f : flags)
			sb.append(sb.length() > 0 ? " " : "").append(f.name().toLowerCase(Locale.ROOT));
		return sb.toString();
	}
}
