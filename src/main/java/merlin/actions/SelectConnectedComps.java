/*
 * Adds to the current selection every egress component connected to a selected component, such as
 * the doors of a selected room or the rooms of a selected door. The command is enabled when the
 * selection, searched into groups, holds an egress component, and it re-checks this on every
 * selection event. run keeps the old selection, refreshes the topology under the write lock, and
 * adds each connection that is itself a component. It then replaces the selection with the union.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Command that adds to the selection the components connected to the selected ones: the doors,
 * stairs and ramps of rooms, the rooms of doors.
 */
public class SelectConnectedComps extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(), Intl.intl("Select Connected Components,-,Add the components connected to the selected ones to the selection"));

	public SelectConnectedComps()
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
		// Seeding the set with the whole selection makes the command add to the selection rather
		// than replace it; the identity set also drops repeats, so a door connected to two
		// selected rooms appears once.
		Set<Object> objs = new LinkedIdentityHashSet<>(md.selection.getSelected(Object.class));
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// Connections are read from the topology, so it is updated first, inside the same
			// write lock as the reads.
			md.updateTopology();
			for (IEgressComp comp : md.selection.flatten(IEgressComp.class))
			{
				for (IEgressObj conn : comp.getConnections())
				{
					// Connections can include egress objects that are not components; only
					// components are added.
					if (conn instanceof IEgressComp)
						objs.add(conn);
				}
			}
		}
		ClearSelection.setSelection(md, Intl.intl("Select Connected Components"), objs);
	}
}
