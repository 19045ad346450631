// Stand-in for the maker's absent utility library: platform and installation facts, and the state of a directory server from its pid file.
package com.briritix.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Optional;

public class Briritix {
	/** Whether a directory server runs. */
	public enum RunState {
		RUNNING,
		NOT_RUNNING,
		/** The state cannot be told (the pid file cannot be read or is corrupt). */
		UNKNOWN
	}

	/** The outcome of stopServer; the error names follow errno. */
	public enum StopResult {
		/** The server was stopped. */
		SUCCESS,
		/** No pid file: the server is not running. */
		ENOENT,
		/** No process has the recorded pid: the server is not running (the stale pid file is removed). */
		ESRCH,
		PID_OUT_OF_RANGE,
		CORRUPT_FILE,
		EPERM,
		EINVAL,
		UNSUPPORTED_PLATFORM,
		IO_ERROR,
		OTHER_ERROR
	}

	/** Milliseconds stopServer waits for the process to end. */
	private static final long STOP_WAIT_MILLIS = 30000;
	/** Milliseconds stopServer then waits for the server to remove its pid file. */
	private static final long PIDFILE_WAIT_MILLIS = 5000;

	private static final String OS_NAME = System.getProperty("os.name", "");

	public static final boolean isWindows = OS_NAME.toLowerCase().startsWith("windows");

	private Briritix() {
	}

	/** The per-user folder: system property briritix.home, default ${user.home}/.briritix. */
	public static String getBriritixDirectory() {
		String home = System.getProperty("briritix.home");
		if (home == null || home.trim().isEmpty()) {
			home = System.getProperty("user.home") + File.separator + ".briritix";
		}
		return new File(home).getAbsolutePath();
	}

	/** The user's working directory, ending with a file separator. */
	public static String getUserWorkingDir() {
		String dir = new File(System.getProperty("user.dir", ".")).getAbsolutePath();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** A short name of the operating system, such as "Windows", "Linux" or "macOS". */
	public static String getFriendlyOSName() {
		String lower = OS_NAME.toLowerCase();
		if (lower.startsWith("windows")) {
			return "Windows";
		}
		if (lower.startsWith("mac") || lower.startsWith("darwin")) {
			return "macOS";
		}
		if (lower.startsWith("linux")) {
			return "Linux";
		}
		if (lower.startsWith("sunos") || lower.startsWith("solaris")) {
			return "Solaris";
		}
		String first = OS_NAME.trim().split("\\s+")[0];
		return first.isEmpty() ? "Unknown OS" : first;
	}

	/** The product's temporary folder: tmp inside the per-user folder. */
	public static String getTmpDir() {
		return getBriritixDirectory() + File.separator + "tmp";
	}

	/**
	 * The state of the server of this pid file. The operating-system service stand-in runs its
	 * servers the same way, so the service name adds nothing.
	 */
	public static RunState getServerState(String serviceName, String pidFilePath) {
		return getServerState(pidFilePath);
	}

	/** RUNNING when the pid file names a live process, NOT_RUNNING when there is no file or no such process. */
	public static RunState getServerState(String pidFilePath) {
		try {
			long pid = readPid(pidFilePath);
			if (pid == -1) {
				return RunState.NOT_RUNNING;
			}
			if (pid <= 0) {
				return RunState.UNKNOWN;
			}
			Optional<ProcessHandle> ph = ProcessHandle.of(pid);
			return ph.isPresent() && ph.get().isAlive() ? RunState.RUNNING : RunState.NOT_RUNNING;
		} catch (NumberFormatException e) {
			return RunState.UNKNOWN;
		} catch (Exception e) {
			return RunState.UNKNOWN;
		}
	}

	/**
	 * Stops the server of this pid file: asks its process to end, then waits (bounded) until it
	 * has ended and the server has removed its pid file.
	 */
	public static StopResult stopServer(String pidFilePath) {
		long pid;
		try {
			pid = readPid(pidFilePath);
		} catch (NumberFormatException e) {
			return StopResult.CORRUPT_FILE;
		} catch (IOException e) {
			return StopResult.IO_ERROR;
		}
		if (pid == -1) {
			return StopResult.ENOENT;
		}
		if (pid <= 0) {
			return StopResult.PID_OUT_OF_RANGE;
		}
		File pidFile = new File(pidFilePath);
		Optional<ProcessHandle> oph;
		try {
			oph = ProcessHandle.of(pid);
		} catch (UnsupportedOperationException e) {
			return StopResult.UNSUPPORTED_PLATFORM;
		} catch (SecurityException e) {
			return StopResult.EPERM;
		}
		if (!oph.isPresent() || !oph.get().isAlive()) {
			pidFile.delete();
			return StopResult.ESRCH;
		}
		ProcessHandle ph = oph.get();
		try {
			if (!ph.destroy()) {
				return ph.isAlive() ? StopResult.EPERM : StopResult.SUCCESS;
			}
		} catch (IllegalStateException e) {
			return StopResult.EINVAL;
		} catch (UnsupportedOperationException e) {
			return StopResult.UNSUPPORTED_PLATFORM;
		} catch (SecurityException e) {
			return StopResult.EPERM;
		}
		try {
			long end = System.currentTimeMillis() + STOP_WAIT_MILLIS;
			while (ph.isAlive()) {
				if (System.currentTimeMillis() > end) {
					return StopResult.OTHER_ERROR;
				}
				Thread.sleep(100);
			}
			end = System.currentTimeMillis() + PIDFILE_WAIT_MILLIS;
			while (pidFile.exists() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return StopResult.OTHER_ERROR;
		}
		// The process has ended; a pid file it left behind is stale.
		if (pidFile.exists() && !pidFile.delete()) {
			return StopResult.IO_ERROR;
		}
		return StopResult.SUCCESS;
	}

	/** The pid in the file, or -1 when there is no file. */
	private static long readPid(String pidFilePath) throws IOException {
		String text;
		try {
			text = new String(Files.readAllBytes(new File(pidFilePath).toPath()), StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			return -1;
		}
		text = text.trim();
		if (text.isEmpty()) {
			throw new NumberFormatException("empty pid file");
		}
		long pid = Long.parseLong(text);
		return pid < 0 ? 0 : pid;
	}
}
