// Stand-in for the maker's absent directory GUI library: callback by which editors report an update (the flag's meaning is the sender's).
package com.briritix.dsapigui.widgets;

public interface UpdateListener {
	void updated(boolean flag);
}
