package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

/**
 * Help, License: the licence manager's activation dialog, where the licence settings are made.
 */
public class License extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new License(), Intl.intl("&License...,-,Show or change the program's licence"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		new ActivationDlg(app.getMainFrame(), PathfinderLM.getInstance()).doModal();
	}
}
