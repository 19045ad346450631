// Stand-in for the maker's absent utility library: time units for intervals given in seconds.
package com.briritix.util.time;

public class ValidityInterval {
	/** Time units, from small to large. */
	public enum INTERVAL {
		SECS(1L),
		MINS(60L),
		HOURS(3600L),
		DAYS(86400L),
		YEARS(365L * 86400L);

		private final long seconds;

		INTERVAL(long seconds) {
			this.seconds = seconds;
		}

		/** The number of seconds in one unit. */
		public long getSeconds() {
			return seconds;
		}
	}

	private ValidityInterval() {
	}
}
