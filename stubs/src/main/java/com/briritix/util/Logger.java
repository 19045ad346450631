// Stand-in for the maker's absent utility library: a per-class logger over java.util.logging.
package com.briritix.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

public class Logger {
	/** The unchecked exception that unexpected() returns; its cause is the unexpected problem. */
	public static class UnexpectedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public UnexpectedException(Throwable cause) {
			super("Unexpected exception: " + cause, cause);
		}
	}

	/** The unchecked exception that fatal() returns. */
	public static class FatalException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public FatalException(String msg) {
			super(msg);
		}
	}

	private final java.util.logging.Logger jul;

	private Logger(String name) {
		jul = java.util.logging.Logger.getLogger(name);
	}

	/** The logger of the calling class. */
	public static Logger getLogger() {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return new Logger(caller.getName());
	}

	/** The logger of the given name (a class name or a dotted facility name). */
	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/** Logs an unexpected problem and returns (does not throw) an unchecked exception caused by it. */
	public RuntimeException unexpected(Throwable t) {
		log(Level.SEVERE, "Unexpected exception", t);
		return new UnexpectedException(t);
	}

	/** Logs a fatal problem and returns (does not throw) an unchecked exception carrying it. */
	public RuntimeException fatal(String msg) {
		log(Level.SEVERE, msg, null);
		return new FatalException(msg);
	}

	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	public void warning(String msg) {
		log(Level.WARNING, msg, null);
	}

	public void warning(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	/** Writes one record, naming the caller outside this class as its source. */
	private void log(Level level, String msg, Throwable t) {
		if (!jul.isLoggable(level)) {
			return;
		}
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(
				s -> s.filter(f -> !f.getClassName().startsWith(Logger.class.getName())).findFirst().orElse(null));
		if (caller == null) {
			jul.log(level, msg, t);
		} else {
			jul.logp(level, caller.getClassName(), caller.getMethodName(), msg, t);
		}
	}

	/**
	 * True while this logger's output goes only to the default console handler of the root
	 * logger: no logger on the way up has a handler of its own, and the root has only console
	 * handlers.
	 */
	public boolean isUsingDefaultHandler() {
		java.util.logging.Logger l = jul;
		while (l != null) {
			Handler[] handlers = l.getHandlers();
			if (l.getParent() == null) {
				for (Handler h : handlers) {
					if (!(h instanceof ConsoleHandler)) {
						return false;
					}
				}
				return true;
			}
			if (handlers.length > 0) {
				return false;
			}
			if (!l.getUseParentHandlers()) {
				return false;
			}
			l = l.getParent();
		}
		return true;
	}
}
