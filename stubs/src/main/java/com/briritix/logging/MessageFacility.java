// Stand-in for the maker's absent logging library: the message-catalogue log, writing filled-in catalogue messages to java.util.logging.
package com.briritix.logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A message id has the bit pattern Sev(2)|C|R|Facility(12)|Code(16); the severity bits are 01 for
 * information, 10 for warning and 11 for error. The text of a message is found in the catalogue
 * class that logs it: a static MsgIdTableElement[] table whose rows name the messages, a static
 * String field "<name>_text" per message, and a static String field "facilityName". Messages go
 * to the java.util.logging logger "com.briritix.logging.<facility>".
 */
public class MessageFacility {
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/** What is known of one message id. */
	private static final class Entry {
		final String name;
		final String text;
		final String facility;

		Entry(String name, String text, String facility) {
			this.name = name;
			this.text = text;
			this.facility = facility;
		}
	}

	private static final Map<Integer, Entry> entries = new ConcurrentHashMap<Integer, Entry>();
	private static final Set<Class<?>> scanned = ConcurrentHashMap.newKeySet();

	private MessageFacility() {
	}

	/** Writes message msgId, its %1..%n filled from args, to the log. */
	public static void log(int msgId, String[] args) {
		try {
			Class<?> caller = WALKER.getCallerClass();
			Entry e = lookup(msgId, caller);
			Logger jul = Logger.getLogger("com.briritix.logging." + e.facility);
			Level level = levelOf(msgId);
			if (!jul.isLoggable(level)) {
				return;
			}
			String line;
			if (e.text != null) {
				line = format(e.text, args);
			} else {
				StringBuilder sb = new StringBuilder(e.name);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						sb.append(i == 0 ? ": " : ", ").append('%').append(i + 1).append('=').append(args[i]);
					}
				}
				line = sb.toString();
			}
			jul.logp(level, caller == null ? null : caller.getName(), e.name, line);
		} catch (RuntimeException ex) {
			// Logging must never disturb its caller.
		}
	}

	/** True when message msgId would be written. */
	public static boolean isLogging(int msgId) {
		try {
			Entry e = lookup(msgId, WALKER.getCallerClass());
			return Logger.getLogger("com.briritix.logging." + e.facility).isLoggable(levelOf(msgId));
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * The text with each %N replaced by args[N-1]; a placeholder without an argument stays as
	 * it is.
	 */
	public static String format(String text, String[] args) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 32);
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int j = i + 1;
			while (c == '%' && j < text.length() && Character.isDigit(text.charAt(j))) {
				j++;
			}
			if (c == '%' && j > i + 1) {
				int n = Integer.parseInt(text.substring(i + 1, Math.min(j, i + 10)));
				if (args != null && n >= 1 && n <= args.length) {
					sb.append(args[n - 1]);
				} else {
					sb.append(text, i, j);
				}
				i = j;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/** The java.util.logging level of an id's severity bits. */
	private static Level levelOf(int msgId) {
		switch ((msgId >>> 30) & 3) {
		case 3:
			return Level.SEVERE;
		case 2:
			return Level.WARNING;
		case 1:
			return Level.INFO;
		default:
			return Level.FINE;
		}
	}

	private static Entry lookup(int msgId, Class<?> catalogue) {
		Entry e = entries.get(msgId);
		if (e == null && catalogue != null) {
			// another thread that is still scanning the catalogue is waited for
			synchronized (scanned) {
				if (scanned.add(catalogue)) {
					scan(catalogue);
				}
			}
			e = entries.get(msgId);
		}
		if (e == null) {
			e = new Entry("message 0x" + Integer.toHexString(msgId), null, "facility" + ((msgId >>> 16) & 0xFFF));
		}
		return e;
	}

	/** Records every message of a catalogue class. */
	private static void scan(Class<?> catalogue) {
		String facility = staticString(catalogue, "facilityName");
		if (facility == null) {
			facility = catalogue.getSimpleName();
		}
		for (Field f : catalogue.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || f.getType() != MsgIdTableElement[].class) {
				continue;
			}
			try {
				f.setAccessible(true);
				MsgIdTableElement[] table = (MsgIdTableElement[]) f.get(null);
				if (table == null) {
					continue;
				}
				for (MsgIdTableElement row : table) {
					if (row != null) {
						entries.put(row.getMsgId(),
								new Entry(row.getName(), staticString(catalogue, row.getName() + "_text"), facility));
					}
				}
			} catch (ReflectiveOperationException | RuntimeException ex) {
				// Not a readable table.
			}
		}
	}

	private static String staticString(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) {
				return null;
			}
			f.setAccessible(true);
			return (String) f.get(null);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return null;
		}
	}
}
