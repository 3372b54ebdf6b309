/*
 * Reverses the node order of each selected queue path within one undo step under the write lock.
 * Each path gets a ReorderGroupOp that is performed at once. The op it returns, which restores the
 * old order, is what goes on the undo stack.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueuePath;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that reverses the order of the nodes of the selected queue paths, so that occupants
 * walk them the other way.
 */
public class ReversePathAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook CONTEXT_HOOK = new UIHook(new ReversePathAction(), Intl.intl("Reverse Path,-,Reverse the direction of the selected queue paths"));

	public ReversePathAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(MerlinApp.getAppData().selection.contains(QueuePath.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Reverse Path"));
			for (Object sel : md.selection.getSelected(QueuePath.class))
			{
				QueuePath path = (QueuePath)sel;
				// Copied so the old order survives the reorder and can be restored by undo.
				List<IMerlinObj> order = new ArrayList<>(path.getMembers());
				List<IMerlinObj> reversed = new ArrayList<>(order);
				Collections.reverse(reversed);
				// perform both applies the reversed order and yields the inverse step that is
				// stored.
				Undo.insertEntry(md, new ReorderGroupOp(path, order, reversed).perform());
			}
			Undo.end(md);
		}
	}
}
