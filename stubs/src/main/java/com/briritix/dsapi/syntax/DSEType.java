// Stand-in for the maker's absent directory API library: the set of X.500 DSE-type flags of one directory entry; text form = flag names joined by a space.
package com.briritix.dsapi.syntax;

import java.util.Collection;

import com.briritix.dsapi.BadSyntaxException;

public class DSEType extends NamedFlags<DSEType.Flag> {
	/** The X.501 DSE types. */
	public enum Flag {
		ROOT, GLUE, CP, ENTRY, ALIAS, SUBR, NSSR, SUPR, XR, ADMPOINT, SUBENTRY, SHADOW, IMMSUPR, RHOB, SA, DSSUBENTRY, FAMILYMEMBER
	}

	public DSEType(Flag... flags) {
		super(Flag.class);
		for (Flag f : flags)
			this.flags.add(f);
	}

	public DSEType(Collection<Flag> flags) {
		super(Flag.class);
		this.flags.addAll(flags);
	}

	/** Parses flag names separated by spaces or commas, ignoring case. */
	public DSEType(String text) throws BadSyntaxException {
		super(Flag.class);
		parse(text, "DSE type");
	}
}
