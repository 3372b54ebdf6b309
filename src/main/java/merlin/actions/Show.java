/*
 * Shows the selected objects through Visibility.setVisibility, under the write lock and inside one
 * undo block. The command is enabled whenever any object is selected.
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
 * Command that shows the selected objects and their children.
 */
public class Show extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("Show,ctrl shift H,Show the selected objects"));

	public Show()
	{
		SelectionObserver.add(this, IMerlinObj.class);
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
			Undo.begin(Intl.intl("Show"));
			// The same call as ShowAll, given the selected objects in place of the model's
			// children, with an empty second list.
			Visibility.setVisibility(md, md.selection.getSelected(IMerlinObj.class), Collections.emptyList(), false);
			Undo.end(md);
		}
	}
}
