/*
 * Stand-in of the maker's library class thunderheadeng.gui.CrashCatcher (the crash reporter),
 * written from the project's calls.
 */
package thunderheadeng.gui;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs every uncaught exception with the program's name, version and extra log parameters, and
 * hands it to the program's crash handler. It sends no report anywhere.
 */
public class CrashCatcher {
	private static final Logger LOGGER = Logger.getLogger(CrashCatcher.class.getName());

	/** The close operation is the main frame's; the stand-in never closes the program itself. */
	public static void install(String appName, String version, Thread.UncaughtExceptionHandler handler,
			Supplier<String> logParams, int closeOperation) {
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
			LOGGER.log(Level.SEVERE, String.format("%s %s: uncaught exception in thread %s%n%s",
					appName, version, thread.getName(), logParams.get()), t);
			handler.uncaughtException(thread, t);
		});
	}
}
