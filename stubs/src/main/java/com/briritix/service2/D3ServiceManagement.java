// Stand-in for the maker's absent service-management library: directory-server "services" kept as records in one file in the per-user folder, started with the server launcher and stopped by pid file.
package com.briritix.service2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

/**
 * The records live in services.properties in the per-user folder, with keys
 * "<field>.<service name>" for the fields startType, displayName, dsaDir and address.
 */
public class D3ServiceManagement {
	private static final Logger logger = Logger.getLogger();
	private static final String FILE_NAME = "services.properties";
	private static final String START_TYPE = "startType";
	private static final String DISPLAY_NAME = "displayName";
	private static final String DSA_DIR = "dsaDir";
	private static final String ADDRESS = "address";
	private static final Object LOCK = new Object();

	private D3ServiceManagement() {
	}

	private static File recordFile() {
		return new File(Briritix.getBriritixDirectory(), FILE_NAME);
	}

	private static Properties load() throws ServiceException {
		Properties p = new Properties();
		File f = recordFile();
		if (!f.exists()) {
			return p;
		}
		try (InputStream in = Files.newInputStream(f.toPath())) {
			p.load(in);
		} catch (IOException | IllegalArgumentException e) {
			throw new ServiceException("Cannot read the service records in " + f + ": " + e.getMessage(), e);
		}
		return p;
	}

	private static void save(Properties p) throws ServiceException {
		File f = recordFile();
		try {
			Files.createDirectories(f.getParentFile().toPath());
			File tmp = new File(f.getPath() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
				p.store(out, "Directory server services");
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ServiceException("Cannot write the service records in " + f + ": " + e.getMessage(), e);
		}
	}

	private static Service record(Properties p, String name) {
		if (name == null) {
			return null;
		}
		String st = p.getProperty(START_TYPE + "." + name);
		if (st == null) {
			return null;
		}
		ServiceControlManager.ServiceStartType type;
		try {
			type = ServiceControlManager.ServiceStartType.valueOf(st.trim());
		} catch (IllegalArgumentException e) {
			type = ServiceControlManager.ServiceStartType.SERVICE_DEMAND_START;
		}
		return new Service(name, p.getProperty(DISPLAY_NAME + "." + name), p.getProperty(DSA_DIR + "." + name),
				p.getProperty(ADDRESS + "." + name), type);
	}

	/** The record of this name; a ServiceException when there is none. */
	private static Service existing(String name) throws ServiceException {
		Service s;
		synchronized (LOCK) {
			s = record(load(), name);
		}
		if (s == null) {
			throw new ServiceException("There is no " + ServiceUtils.getServiceDescription() + " named \"" + name + "\"");
		}
		if (s.getDsaDir() == null) {
			throw new ServiceException("The " + ServiceUtils.getServiceDescription() + " \"" + name + "\" names no DSA directory");
		}
		return s;
	}

	private static String pidFile(Service s) {
		return s.getDsaDir() + File.separator + "dsa.pid";
	}

	/**
	 * Starts the service's server with the launcher and returns true once the launcher exited
	 * with 0 (or the server already runs).
	 */
	public static boolean startService(String serviceName) throws ServiceException {
		Service s = existing(serviceName);
		if (s.getStartType() == ServiceControlManager.ServiceStartType.SERVICE_DISABLED) {
			throw new ServiceException("The " + ServiceUtils.getServiceDescription() + " \"" + serviceName + "\" is disabled");
		}
		if (Briritix.getServerState(pidFile(s)) == Briritix.RunState.RUNNING) {
			return true;
		}
		ProcessBuilder pb = new ProcessBuilder(BriritixUtil.d3ExecPathStr, "-D", s.getDsaDir());
		pb.redirectErrorStream(true);
		File output = null;
		try {
			// The server the launcher leaves running may keep its output open, so the output
			// goes to a file rather than a pipe that would be read until the server ends.
			output = File.createTempFile("service-start", ".txt");
			pb.redirectOutput(output);
			Process proc = pb.start();
			proc.getOutputStream().close();
			int ret = proc.waitFor();
			if (ret != 0) {
				String text = new String(Files.readAllBytes(output.toPath())).trim();
				logger.warning("Starting service \"" + serviceName + "\" failed with exit code " + ret + ": " + text);
				return false;
			}
			return true;
		} catch (IOException e) {
			throw new ServiceException("Cannot run " + BriritixUtil.d3ExecPathStr + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException("Starting the service \"" + serviceName + "\" was interrupted", e);
		} finally {
			if (output != null) {
				output.delete();
			}
		}
	}

	/** Stops the service's server by its pid file and returns true once it is stopped. */
	public static boolean stopService(String serviceName) throws ServiceException {
		Service s = existing(serviceName);
		Briritix.StopResult res = Briritix.stopServer(pidFile(s));
		switch (res) {
		case SUCCESS:
		case ENOENT:
		case ESRCH:
			return true;
		default:
			logger.warning("Stopping service \"" + serviceName + "\" failed: " + res);
			return false;
		}
	}

	/** Stops the service's server if it runs, then removes the record; false when it cannot be stopped or does not exist. */
	public static boolean deleteService(String serviceName) throws ServiceException {
		Service s;
		synchronized (LOCK) {
			s = record(load(), serviceName);
		}
		if (s == null) {
			return false;
		}
		if (s.getDsaDir() != null && Briritix.getServerState(pidFile(s)) == Briritix.RunState.RUNNING
				&& !stopService(serviceName)) {
			return false;
		}
		synchronized (LOCK) {
			Properties p = load();
			for (String field : new String[] { START_TYPE, DISPLAY_NAME, DSA_DIR, ADDRESS }) {
				p.remove(field + "." + serviceName);
			}
			save(p);
		}
		return true;
	}

	/**
	 * Creates or updates the service so that it matches a bind profile; a disabled service
	 * becomes startable on request.
	 */
	public static void fixService(String serviceName, String displayName, String dsaDir, String presentationAddress)
			throws ServiceException {
		if (serviceName == null || serviceName.isBlank()) {
			throw new ServiceException("A service needs a name");
		}
		synchronized (LOCK) {
			Properties p = load();
			Service old = record(p, serviceName);
			ServiceControlManager.ServiceStartType type = old == null
					|| old.getStartType() == ServiceControlManager.ServiceStartType.SERVICE_DISABLED
							? ServiceControlManager.ServiceStartType.SERVICE_DEMAND_START
							: old.getStartType();
			p.setProperty(START_TYPE + "." + serviceName, type.name());
			put(p, DISPLAY_NAME + "." + serviceName, displayName != null ? displayName : serviceName);
			put(p, DSA_DIR + "." + serviceName, dsaDir);
			put(p, ADDRESS + "." + serviceName, presentationAddress);
			save(p);
		}
	}

	private static void put(Properties p, String key, String value) {
		if (value == null) {
			p.remove(key);
		} else {
			p.setProperty(key, value);
		}
	}

	/** The names of all services, sorted (a new, changeable list). */
	public static List<String> getServiceNames() throws ServiceException {
		TreeSet<String> names = new TreeSet<String>();
		synchronized (LOCK) {
			for (String key : load().stringPropertyNames()) {
				if (key.startsWith(START_TYPE + ".")) {
					names.add(key.substring(START_TYPE.length() + 1));
				}
			}
		}
		return new ArrayList<String>(names);
	}

	/**
	 * The names of the services whose DSA directory is kept in the registry: on Windows those
	 * with a DSA directory; elsewhere there is no registry and the list is empty (a new,
	 * changeable list).
	 */
	public static List<String> getRegistryServiceNames() throws ServiceException {
		List<String> names = new ArrayList<String>();
		if (Briritix.isWindows) {
			for (String name : getServiceNames()) {
				if (getDsaDir(name) != null) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/** The service, or null when there is none. */
	public static Service getService(String serviceName) throws ServiceException {
		synchronized (LOCK) {
			return record(load(), serviceName);
		}
	}

	/** The service, or null when there is none. */
	public static Service getInstance(String serviceName) throws ServiceException {
		return getService(serviceName);
	}

	/** The service's display name, or null when there is no such service. */
	public static String getDisplayName(String serviceName) throws ServiceException {
		Service s = getService(serviceName);
		return s == null ? null : s.getDisplayName();
	}

	/** The DSA directory recorded for the service, or null. */
	public static String getDsaDir(String serviceName) throws ServiceException {
		Service s = getService(serviceName);
		return s == null ? null : s.getDsaDir();
	}
}
