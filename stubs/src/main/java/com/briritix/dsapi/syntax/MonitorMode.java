// Stand-in for the maker's absent directory API library: the set of SNMP monitoring options a DSA publishes; text form = option names joined by a space.
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;

public class MonitorMode extends NamedFlags<MonitorMode.Flag> {
	/** COUNTERS: operation counters; ASSOCS: association tracking. */
	public enum Flag {
		COUNTERS, ASSOCS
	}

	public MonitorMode() {
		super(Flag.class);
	}

	/** Parses option names separated by spaces or commas, ignoring case. */
	public MonitorMode(String text) throws BadSyntaxException {
		super(Flag.class);
		parse(text, "monitor mode");
	}
}
