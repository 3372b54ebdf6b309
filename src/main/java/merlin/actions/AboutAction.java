/*
 * Help, About fills a localized template with the program's full name, the Java version and CPU
 * architecture from system properties, the install and settings folders, and the licence
 * description, then shows it in an information dialog over the active frame.
 */
package merlin.actions;

import javax.swing.JOptionPane;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.Version;
import merlin.data.MerlinData;

/**
 * Help, About: the program's name and version, the Java it runs on, its folders and its licence.
 */
public class AboutAction extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About...,-,About this program"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The template's six %s take these values in order, and each %n becomes the platform's
		// line break.
		String msg = String.format(Intl.intl("%s%nJava %s (%s)%nInstalled in: %s%nSettings in: %s%nLicense: %s"), Version.FULL_NAME,
				System.getProperty("java.version"), System.getProperty("os.arch"), app.getInstallDir(), app.getAppDataDir(),
				PathfinderLM.getInstance().getDescription());
		JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("About"), JOptionPane.INFORMATION_MESSAGE);
	}
}
