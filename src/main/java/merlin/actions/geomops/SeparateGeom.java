/*
 * Splits rooms into their separate pieces as one undoable change. The constructor listens for
 * selection changes so update enables the command only while some room is selected; run passes the
 * selected rooms to separate, which holds the write lock throughout.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that splits each selected room made of unconnected parts into one room per part; the
 * room keeps the largest part.
 */
public class SeparateGeom extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.intl("Separate,-,Split the selected rooms into their unconnected parts"));

	public SeparateGeom()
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
		separate(md, new ArrayList<>(md.selection.flatten(EgressRoom.class)));
	}

	/** Separates the rooms as one undoable change and selects all the parts. */
	public static List<EgressRoom> separate(MerlinData md, List<EgressRoom> rooms)
	{
		List<EgressRoom> parts = new ArrayList<>();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Separate"));
			for (EgressRoom room : rooms)
			{
				List<EgressRoom> pieces = room.separate();
				// Every room joins the result, split or not, so the new selection keeps
				// single-piece rooms too.
				parts.add(room);
				if (pieces.size() < 2)
					continue;
				// Recorded before setModel so undo restores the room's whole shape.
				Undo.insertUndoEntry_propRestore(md, room, EgressRoom.MODEL);
				room.setModel(pieces.get(0).getModel());
				List<EgressRoom> added = new ArrayList<>(pieces.subList(1, pieces.size()));
				for (EgressRoom piece : added)
				{
					piece.setName(md.roomNameGen.getCurrentName());
					md.roomNameGen.nextName();
				}
				Composite<?> parent = (Composite<?>)md.hierarchy.getParent(room);
				// The new pieces go just after the room in its parent: a room at index 3 puts two
				// extra pieces at 4 and 5.
				AddObject.add(md, parent, parent.indexOf(room) + 1, added);
				parts.addAll(added);
			}
			// The selection is recorded before it is replaced so undo brings it back.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(parts);
			Undo.end(md);
		}
		return parts;
	}
}
