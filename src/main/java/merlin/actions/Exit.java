package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * File, Exit: quits the program (running simulations and unsaved changes are asked about).
 */
public class Exit extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new Exit(), Intl.intl("E&xit,-,Exit the program"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		app.quit(true);
	}
}
