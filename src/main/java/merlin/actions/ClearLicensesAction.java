package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;

/**
 * Help, Clear Licenses: forgets the licence settings (licence folder, server and its password);
 * the licence is looked for anew at the next start.
 */
public class ClearLicensesAction extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ClearLicensesAction(), Intl.intl("Clear License Settings...,-,Forget the licence settings"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		if (JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Forget the licence settings? The licence is looked for again at the next start."),
				Intl.intl("Clear License Settings"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		MerlinApp.removePref(MerlinPrefs.KEY_LICENSEDIR_PROP);
		MerlinApp.removePref(MerlinPrefs.KEY_LICENSESERVER_PROP);
		MerlinApp.removePref(MerlinPrefs.KEY_LICENSESERVERPWD_PROP);
		app.savePrefsToDisk();
	}
}
