// Stand-in for the maker's absent log-configuration library: names the application whose logging is configured.
package com.briritix.logconfig;

public class LogUtils {
	/** The applications whose log configuration can be edited. */
	public enum APPLICATIONTYPE {
		MVAULT
	}

	private LogUtils() {
	}
}
