/*
 * Hides the selected objects as one undoable step taken under the model's write lock; registering
 * with the selection observer keeps the command enabled only while at least one object is
 * selected.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that hides the selected objects and their children.
 */
public class Hide extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("Hide,ctrl H,Hide the selected objects"));

	public Hide()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		// Sets the enabled state once now, before any selection event has arrived.
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isEmpty(IMerlinObj.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Hide"));
			Visibility.setVisibility(md, Collections.emptyList(), md.selection.getSelected(IMerlinObj.class), false);
			Undo.end(md);
		}
	}
}
