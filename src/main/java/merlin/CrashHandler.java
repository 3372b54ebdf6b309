/*
 * Logs any exception that reaches the top of a thread at severe level, with the thread's name.
 * Unless the environment is headless, it then shows an error dialog over the program's active
 * frame, or over no frame when there is no application yet.
 */
package merlin;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the program does with an exception nothing caught: it logs it and, with a display, tells
 * the user.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * The single shared handler; the private constructor keeps it the only one.
	 */
	public static final CrashHandler INSTANCE = new CrashHandler();

	private static final Logger LOGGER = Logger.getLogger(CrashHandler.class.getSimpleName());

	private CrashHandler() {}

	@Override
	public void uncaughtException(Thread thread, Throwable t)
	{
		LOGGER.log(Level.SEVERE, "Unhandled error in thread " + thread.getName(), t);
		if (GraphicsEnvironment.isHeadless()) return;
		String msg = String.format(Intl.intl("An unexpected error occurred:%n%s%nThe program may be unstable; save your work under a new name."), t);
		Runnable show = () -> JOptionPane.showMessageDialog(MerlinApp.getApp() != null ? MerlinApp.getApp().getActiveFrame() : null,
			msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
		// Swing dialogs belong on the event dispatch thread, so a crash on any other thread queues
		// the dialog instead of showing it there.
		if (SwingUtilities.isEventDispatchThread()) show.run();
		else SwingUtilities.invokeLater(show);
	}
}
