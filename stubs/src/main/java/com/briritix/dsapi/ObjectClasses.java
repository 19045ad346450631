// Stand-in for the maker's absent directory API library: a read-only view of an objectClass attribute's values.
package com.briritix.dsapi;

import java.util.List;

public class ObjectClasses {
	private final List<String> classes;

	public ObjectClasses(Attribute objectClassAttr) {
		classes = objectClassAttr.getValues();
	}

	public int getCount() {
		return classes.size();
	}

	public String getString(int index) {
		return classes.get(index);
	}
}
