/*
 * Moves the egress components found by flattening the selection into the floors they lie on. The
 * command is enabled when the selection, searched into groups, holds a component. run hands the
 * components to FloorSortActions.sortIntoFloors under the write lock. Everything it changes falls
 * inside one undo block.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that moves the selected egress components into the floors they lie on.
 */
public class SortByFloor extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SortByFloor(), Intl.intl("Sort Into Floors,-,Move the selected components into the floors they lie on"));

	public SortByFloor()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(IEgressComp.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Sort Into Floors"));
			// The begin/end pair around this call lets one undo reverse all the moves
			// sortIntoFloors makes.
			FloorSortActions.sortIntoFloors(md, md.selection.flatten(IEgressComp.class));
			Undo.end(md);
		}
	}
}
