// Stand-in for the maker's absent service-management library: a read-only record of one directory-server service.
package com.briritix.service2;

public class Service {
	private final String serviceName;
	private final String displayName;
	private final String dsaDir;
	private final String address;
	private final ServiceControlManager.ServiceStartType startType;

	Service(String serviceName, String displayName, String dsaDir, String address,
			ServiceControlManager.ServiceStartType startType) {
		this.serviceName = serviceName;
		this.displayName = displayName;
		this.dsaDir = dsaDir;
		this.address = address;
		this.startType = startType;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The DSA directory the service runs, or null. */
	public String getDsaDir() {
		return dsaDir;
	}

	/** The server's presentation address as text, or null. */
	public String getAddress() {
		return address;
	}

	public ServiceControlManager.ServiceStartType getStartType() {
		return startType;
	}

	@Override
	public String toString() {
		return serviceName + " (" + displayName + ")";
	}
}
