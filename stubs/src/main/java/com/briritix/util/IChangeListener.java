// Stand-in for the maker's absent utility library: a no-argument "something changed" callback.
package com.briritix.util;

public interface IChangeListener {
	/** Called after each change the user makes. */
	void updateOccurred();
}
