package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.Version;
import merlin.data.MerlinData;

/**
 * Help, Check for Updates. Stand-in: the maker's update server is not part of this build, so it
 * only tells the installed version and that no server was asked.
 */
public class CheckForUpdatesAction extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(), Intl.intl("Check for &Updates...,-,Check for a newer version"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("This build has no update server to ask.%nInstalled version: %s"), Version.FULL_NAME),
				Intl.intl("Check for Updates"), JOptionPane.INFORMATION_MESSAGE);
	}
}
