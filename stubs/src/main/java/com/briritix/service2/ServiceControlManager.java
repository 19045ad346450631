// Stand-in for the maker's absent service-management library: the start types of an operating-system service.
package com.briritix.service2;

public class ServiceControlManager {
	/** How a service is started. */
	public enum ServiceStartType {
		/** Started with the operating system. */
		SERVICE_AUTO_START,
		/** Started on request. */
		SERVICE_DEMAND_START,
		/** Cannot be started. */
		SERVICE_DISABLED
	}

	private ServiceControlManager() {
	}
}
