/*
 * Callback told of a new Integer value after an edit.
 */
package com.briritix.d3m.widgets;

import java.util.EventListener;

public interface IntValUpdateListener extends EventListener {
	public void updated(Integer newValue);
}
