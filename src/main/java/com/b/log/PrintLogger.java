/*
 * Writes log lines of the form "tag [LEVEL]: message". Debug, info and warning lines go to the out
 * stream, and error lines go to the err stream.
 */
package com.b.log;

import java.io.PrintStream;

public final class PrintLogger {
	
	private final PrintStream out;
	private final PrintStream err;
	
	public final void debug(String tag, String message)
	{
		out.println(tag + " [DEBUG]: " + message);
	}

	public final void info(String tag, String message)
	{
		out.println(tag + " [INFO]: " + message);
	}

	public final void warning(String tag, String message)
	{
		out.println(tag + " [WARNING]: " + message);
	}

	public final void error(String tag, String message, Throwable throwable)
	{
		// A null throwable leaves the message unchanged. Otherwise ", " plus the throwable's
		// message is appended, which may add ", null".
		message += (throwable != null ? (", " + throwable.getMessage()) : "");
		
		err.println(tag + " [ERROR]: " + message);
		
		// printStackTrace() writes to System.err, not to the err stream passed to the constructor.
		if (throwable != null)
			throwable.printStackTrace();
	}

	public PrintLogger(PrintStream out, PrintStream err)
	{
		super();
		this.out = out;
		this.err = err;
	}

}
