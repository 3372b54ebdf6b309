package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * File, New: asks to save a modified model, then starts an empty one.
 */
public class New extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new New(), Intl.intl("&New,ctrl N,Start a new model"), UIHook.loadIcon("merlin/icons/new16.png"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		if (!app.promptSaveIfModified())
			return;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			md.reset();
		}
	}
}
