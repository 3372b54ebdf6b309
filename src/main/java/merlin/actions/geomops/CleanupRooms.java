/*
 * Cleans up the floor models of every room in the selection, including rooms inside selected
 * groups. The command is enabled only while such a room is selected. Each room's model property is
 * recorded for undo before `EgressRoom.cleanup` changes them all within one write lock.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that cleans up the floor models of the selected rooms: loose edges removed, faces
 * turned up, walls marked again (edges where doors attach are kept).
 */
public class CleanupRooms extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(), Intl.intl("Clean Up Rooms,-,Clean up the geometry of the selected rooms"));

	public CleanupRooms()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressRoom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The rooms are copied into a list before the write lock is taken.
		List<EgressRoom> rooms = new ArrayList<>(md.selection.flatten(EgressRoom.class));
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Clean Up Rooms"));
			// Recording the old model property is what lets undo restore each room's geometry as
			// it was before the cleanup.
			Undo.insertUndoEntry_propRestore(md, rooms, EgressRoom.MODEL);
			EgressRoom.cleanup(md, rooms);
			Undo.end(md);
		}
	}
}
