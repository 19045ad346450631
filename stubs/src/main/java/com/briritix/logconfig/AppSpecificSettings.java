// Stand-in for the maker's absent log-configuration library: the application type and the log facilities the stream viewer manages.
package com.briritix.logconfig;

import java.util.Collections;
import java.util.List;

public class AppSpecificSettings {
	private final LogUtils.APPLICATIONTYPE appType;
	private List<String> facilities = Collections.emptyList();

	public AppSpecificSettings(LogUtils.APPLICATIONTYPE appType) {
		this.appType = appType;
	}

	public LogUtils.APPLICATIONTYPE getApplicationType() {
		return appType;
	}

	/** The facility names whose levels the viewer edits; the list is kept as given. */
	public void setFacilitiesToBeManaged(List<String> facilities) {
		this.facilities = facilities == null ? Collections.<String>emptyList() : facilities;
	}

	/** The managed facility names, read-only. */
	public List<String> getFacilitiesToBeManaged() {
		return Collections.unmodifiableList(facilities);
	}
}
