// Stand-in for the maker's absent utility library: small helpers for comparing, strings, files and durations, and the path of the directory-server launcher.
package com.briritix.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class BriritixUtil {
	/**
	 * Full path of the directory-server launcher: system property briritix.dsa.exec, default
	 * stubs/bin/dsa under the working directory, made absolute.
	 */
	public static String d3ExecPathStr = defaultExecPath();

	private BriritixUtil() {
	}

	private static String defaultExecPath() {
		String p = System.getProperty("briritix.dsa.exec");
		if (p == null || p.trim().isEmpty()) {
			p = System.getProperty("user.dir", ".") + File.separator + "stubs" + File.separator + "bin" + File.separator + "dsa";
		}
		return new File(p).getAbsolutePath();
	}

	/** True when both are null or a.equals(b). */
	public static boolean checkEqualsWhenNull(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.equals(b);
	}

	/** The argument with the larger ordinal; a null argument is ignored. */
	public static <E extends Enum<E>> E getLargerEnum(E a, E b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return b.ordinal() > a.ordinal() ? b : a;
	}

	/** True when s holds at least one character that is not whitespace. */
	public static boolean hasNonWhiteSpaceContents(String s) {
		return s != null && !s.isBlank();
	}

	/** True when s is not null and not empty. */
	public static boolean isNotEmptyString(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Copies src to dst, replacing dst. With move true the source is removed afterwards (a
	 * move); with false it is kept.
	 */
	public static void copyFile(String src, String dst, boolean move) throws IOException {
		Path from = new File(src).toPath();
		Path to = new File(dst).toPath();
		if (from.toAbsolutePath().normalize().equals(to.toAbsolutePath().normalize())) {
			return;
		}
		Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		if (move) {
			Files.delete(from);
		}
	}

	/** The file name without its last extension ("rsa.p10" gives "rsa"). */
	public static String getFilename(String fileName) {
		if (fileName == null) {
			return null;
		}
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar));
		int dot = fileName.lastIndexOf('.');
		return dot > sep + 1 ? fileName.substring(0, dot) : fileName;
	}

	/** A readable duration, such as "1 day 2 hours 5 seconds"; 0 gives "0 seconds". */
	public static String getFriendlyDeltaTime(long seconds) {
		StringBuilder sb = new StringBuilder();
		long s = seconds;
		if (s < 0) {
			sb.append('-');
			s = -s;
		}
		long[] sizes = { 86400, 3600, 60, 1 };
		String[] names = { "day", "hour", "minute", "second" };
		boolean any = false;
		for (int i = 0; i < sizes.length; i++) {
			long n = s / sizes[i];
			s %= sizes[i];
			if (n > 0) {
				if (any) {
					sb.append(' ');
				}
				sb.append(n).append(' ').append(names[i]).append(n == 1 ? "" : "s");
				any = true;
			}
		}
		if (!any) {
			sb.append("0 seconds");
		}
		return sb.toString();
	}

	/** Writes data to path, creating or replacing the file. */
	public static void writeToFile(String path, byte[] data) throws IOException {
		Files.write(new File(path).toPath(), data);
	}

	/** The whole file as text in the platform's character set. */
	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), Charset.defaultCharset());
	}
}
