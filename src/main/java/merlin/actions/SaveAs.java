package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * File, Save As: saves the model under a file name the user chooses.
 */
public class SaveAs extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl.intl("Save &As...,-,Save the model under a new name"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Save.saveToFile(app, md, true);
	}
}
