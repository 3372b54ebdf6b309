/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.io;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/** Set-up of java.util.logging for the programs. */
public final class TeciLogging
{
	private TeciLogging() {}

	/**
	 * Logs to the console: records of INFO and above, one line each, warnings and errors to
	 * System.err. A logging configuration given with -Djava.util.logging.config.file, or one the
	 * program made before with initToSplitHandler, is kept.
	 */
	public static void init()
	{
		if (System.getProperty("java.util.logging.config.file") != null) return;
		if (Arrays.stream(Logger.getLogger("").getHandlers()).anyMatch(SplitHandler.class::isInstance)) return;
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
			System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s: %5$s%6$s%n");
		initToSplitHandler(Logger.getLogger(""), Level.INFO, Level.WARNING, new SimpleFormatter(), System.out, System.err);
	}

	/**
	 * Replaces the logger's handlers: records from minLevel up go to out, those from errLevel up
	 * to err instead.
	 */
	public static void initToSplitHandler(Logger logger, Level minLevel, Level errLevel, Formatter fmt, PrintStream out, PrintStream err)
	{
		for (Handler h : logger.getHandlers())
			logger.removeHandler(h);
		logger.setLevel(minLevel);
		logger.addHandler(new SplitHandler(out, fmt, minLevel, errLevel));
		logger.addHandler(new SplitHandler(err, fmt, errLevel, Level.OFF));
	}

	/** Logs the throwable, with its stack trace, as an error. */
	public static void log(Logger logger, Throwable t)
	{
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	/** Writes the records of levels from `from` up to, not including, `to` to a stream, flushing each. */
	private static class SplitHandler extends StreamHandler
	{
		private final Level d_to;

		SplitHandler(PrintStream out, Formatter fmt, Level from, Level to)
		{
			super(out, fmt);
			setLevel(from);
			d_to = to;
		}

		@Override
		public boolean isLoggable(LogRecord record)
		{
			return super.isLoggable(record) && record.getLevel().intValue() < d_to.intValue();
		}

		@Override
		public synchronized void publish(LogRecord record)
		{
			super.publish(record);
			flush();
		}

		@Override
		public synchronized void close()
		{
			flush(); // the console streams stay open
		}
	}
}
