// Stand-in for the maker's absent logging library: message severities.
package com.briritix.logging;

public class BriritixLogRecord {
	/** The severity of a catalogue message, from least to most severe. */
	public enum MSGlevel {
		information,
		warning,
		error
	}

	private BriritixLogRecord() {
	}
}
