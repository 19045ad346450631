// Stand-in for the maker's absent service-management library: whether directory servers are run as operating-system services here, and how to name them.
package com.briritix.service2;

import com.briritix.util.Briritix;

public class ServiceUtils {
	private ServiceUtils() {
	}

	/** True only when system property briritix.services is "true" (this machine has no service manager of its own). */
	public static boolean serviceManagementSupported() {
		return "true".equals(System.getProperty("briritix.services"));
	}

	/** A noun phrase for one directory-server service. */
	public static String getServiceDescription() {
		return Briritix.isWindows ? "Windows service" : "directory server service";
	}

	/** The component that holds service information. */
	public static String getServiceManagerName() {
		return Briritix.isWindows ? "registry" : "service record";
	}
}
