/*
 * Named logger that forwards each message, tagged with its name, to one shared PrintLogger
 * backend, which setBackend replaces for every logger at once; get builds a new Logger on each
 * call.
 */
package com.ericsson.mmaps.util;

import com.b.log.PrintLogger;

/**
 * Simple logger for debugging.
 */
public final class Logger {
	private final String name;
	private static PrintLogger backend = new PrintLogger(System.out, System.err);

	public static Logger get(String name) {
		return new Logger(name);
	}

	static public synchronized PrintLogger getBackend() {
		return backend;
	}

	static public synchronized void setBackend(PrintLogger newBackend) {
		backend = newBackend;
	}


	private Logger(String name) {
		this.name = name;
	}

	public final void debug(String text) {
		backend.debug(name, text);
	}

	public final void info(String text) {
		backend.info(name, text);
	}

	public final void warning(String text) {
		backend.warning(name, text);
	}

	public final void error(String text) {
		error(text, null);
	}

	public final void error(String text, Throwable exception) {
		backend.error(name, text, exception);
	}

	/*
	 * Print the stack trace together with the provided text.
	 */
	public final void printStackTrace(String text) {
		// Throwing and catching an exception captures the current call stack, which is printed to
		// standard error after the info line.
		try {
			throw new RuntimeException(text);
		} catch (Throwable t) {
			info("Requested stack trace: " + text);
			t.printStackTrace();
		}
	}

}
