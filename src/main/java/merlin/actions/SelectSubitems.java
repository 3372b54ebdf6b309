/*
 * Replaces the selection with the direct members of the selected groups, one level down. The
 * command is enabled when a group is selected. Members that are themselves groups stay as groups.
 * Selected objects that are not groups are not carried over.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Command that replaces the selected groups with their members.
 */
public class SelectSubitems extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectSubitems(), Intl.intl("Select Subitems,-,Select the members of the selected groups"));

	public SelectSubitems()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(MerlinApp.getAppData().selection.contains(Composite.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The identity set keeps members in order, group by group, and keeps an object that two
		// groups share only once.
		Set<IMerlinObj> members = new LinkedIdentityHashSet<>();
		// Only Composite selections are read, so any other selected objects leave the selection.
		for (Object group : md.selection.getSelected(Composite.class))
			members.addAll(((Composite<?>)group).getMembers());
		ClearSelection.setSelection(md, Intl.intl("Select Subitems"), members);
	}
}
