// Stand-in for the maker's absent log-configuration library: told after each edit of a log stream in the stream viewer.
package com.briritix.logconfig;

public interface StreamChangeListener {
	/** Called after each edit; isChanged is true when the edit changed a value. */
	void streamChanged(boolean isChanged);
}
