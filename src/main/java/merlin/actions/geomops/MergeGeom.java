package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Command that joins the selected rooms that touch each other into one room (the first selected
 * keeps its name and properties); doors between joined rooms are removed.
 */
public class MergeGeom extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new MergeGeom(), Intl.intl("Merge,-,Join the selected rooms into one room"));

	public MergeGeom()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(MerlinApp.getAppData().selection.flatten(EgressRoom.class).size() > 1);
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		List<EgressRoom> left = merge(md, new ArrayList<>(md.selection.flatten(EgressRoom.class)));
		if (!left.isEmpty() && app.getMainFrame() != null)
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("%d room(s) touch none of the others and were not merged."), left.size()),
					Intl.intl("Merge"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Merges into the first room every other room that touches it or a room merged before, as one
	 * undoable change; returns the rooms that could not be merged.
	 */
	public static List<EgressRoom> merge(MerlinData md, List<EgressRoom> rooms)
	{
		List<EgressRoom> left = new ArrayList<>(rooms);
		if (left.size() < 2)
			return left;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Merge"));
			EgressRoom target = left.remove(0);
			Undo.insertUndoEntry_propRestore(md, target, EgressRoom.MODEL);
			List<EgressRoom> merged = new ArrayList<>();
			boolean progress = true;
			while (progress)
			{
				progress = false;
				for (EgressRoom room : new ArrayList<>(left))
				{
					if (target.add(room))
					{
						left.remove(room);
						merged.add(room);
						progress = true;
					}
				}
			}
			if (!merged.isEmpty())
			{
				md.updateTopology();
				// Doors between the merged rooms now lie inside the room.
				LinkedIdentityHashSet<IMerlinObj> doomed = new LinkedIdentityHashSet<>(merged);
				List<EgressRoom> all = new ArrayList<>(merged);
				all.add(target);
				for (EgressRoom room : all)
				{
					for (IEgressConnector door : room.getDoors())
					{
						if (door instanceof EgressDoor d && all.contains(d.getRoom1()) && all.contains(d.getRoom2()))
							doomed.add(d);
					}
				}
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(target);
				Delete.taskRemoveAll(md, new ArrayList<>(doomed));
				EgressRoom.cleanup(md, List.of(target));
			}
			Undo.end(md);
		}
		return left;
	}
}
