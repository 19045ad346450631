// Stand-in for the maker's absent logging library: delivers formatted catalogue messages to in-process listeners.
package com.briritix.logging;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.briritix.logging.BriritixLogRecord.MSGlevel;

public class BriritixLogger {
	/** Receives the catalogue messages of its level and above. */
	public interface Listener {
		/**
		 * text is the message with its %1..%n filled from args; msgTime is the time of the call.
		 */
		void messageLogged(MSGlevel level, String facilityName, String text, MsgIdTableElement msg, Date msgTime,
				String[] args, Throwable t);
	}

	private static final class Registration {
		final MSGlevel minLevel;
		final Listener listener;

		Registration(MSGlevel minLevel, Listener listener) {
			this.minLevel = minLevel;
			this.listener = listener;
		}
	}

	private static final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	private BriritixLogger() {
	}

	/** Registers a listener for messages of minLevel and more severe ones. */
	public static void addListener(MSGlevel minLevel, Listener listener) {
		registrations.add(new Registration(minLevel, listener));
	}

	/** Removes every registration of this listener. */
	public static void removeListener(Listener listener) {
		registrations.removeIf(r -> r.listener == listener);
	}

	/** True when some listener takes messages of this level. */
	public static boolean hasListeners(MSGlevel level) {
		for (Registration r : registrations) {
			if (level != null && level.compareTo(r.minLevel) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** Formats msgText with args and hands it to every listener that takes this level. */
	public static void callListeners(MSGlevel level, String facilityName, String msgText, MsgIdTableElement msg,
			Date msgTime, String[] args, Throwable t) {
		if (!hasListeners(level)) {
			return;
		}
		String text = MessageFacility.format(msgText, args);
		for (Registration r : registrations) {
			if (level.compareTo(r.minLevel) >= 0) {
				try {
					r.listener.messageLogged(level, facilityName, text, msg, msgTime, args, t);
				} catch (RuntimeException e) {
					Logger.getLogger(BriritixLogger.class.getName()).log(Level.WARNING, "Log listener failed", e);
				}
			}
		}
	}
}
