/*
 * Replaces the selection with the objects found by flattening it, filtered to objects that are not
 * groups. The command is enabled only when a group is among the selected objects. The filter is
 * applied at every depth.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that replaces the selected groups with every object (not group) below them.
 */
public class SelectNonGroupDescendants extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectNonGroupDescendants(), Intl.intl("Select Non-Group Descendants,-,Select every object below the selected groups"));

	public SelectNonGroupDescendants()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		// Enabled only while a group is directly selected.
		setEnabled(MerlinApp.getAppData().selection.contains(Composite.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The filter drops groups at every level; for example, a selected group holding a subgroup
		// of two rooms yields just the two rooms.
		ClearSelection.setSelection(md, Intl.intl("Select Non-Group Descendants"),
				MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), IMerlinObj.class, obj -> !obj.isComposite()));
	}
}
