/*
 * Four commands share this class, each an instance holding a selection type and a finder function.
 * update enables an instance when the selection, searched into groups, holds its type. run takes
 * the write lock, updates the topology and flattens the selection to that type into an identity
 * set. It hands that set and the model to the finder and then replaces the selection with whatever
 * the finder returns.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;
import java.util.function.BiFunction;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Commands that select the objects placed on the selected rooms (occupants, occupant targets,
 * obstructions), or the rooms the selected obstructions lie on.
 */
public class SelectConnectedObjs extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cast holds because run passes only objects flattened to EgressRoom; each room's
	 * occupants are gathered, with repeats dropped by the set.
	 */
	public static final UIHook ROOM_OCCS = new UIHook(new SelectConnectedObjs(EgressRoom.class, (md, rooms) -> {
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		for (Object room : rooms)
			objs.addAll(((EgressRoom)room).getOccupants());
		return objs;
	}), Intl.intl("Select Occupants in Rooms,-,Select the occupants in the selected rooms"));

	/**
	 * Scans every occupant target in the model, not just the selection, and keeps a target whose
	 * room is one of the selected rooms; contains is an identity lookup on the set built in run.
	 */
	public static final UIHook ROOM_TARGETS = new UIHook(new SelectConnectedObjs(EgressRoom.class, (md, rooms) -> {
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		for (OccTarget target : md.occTargets.getDeepMembers(OccTarget.class))
		{
			if (rooms.contains(target.getRoom()))
				objs.add(target);
		}
		return objs;
	}), Intl.intl("Select Occupant Targets in Rooms,-,Select the occupant targets in the selected rooms"));

	/**
	 * An obstruction is kept as soon as any one of its connections is a selected room, so an
	 * obstruction spanning two rooms is found from either of them.
	 */
	public static final UIHook ROOM_BLOCKAGES = new UIHook(new SelectConnectedObjs(EgressRoom.class, (md, rooms) -> {
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		for (EgressBlockage blockage : md.blockages.getDeepMembers(EgressBlockage.class))
		{
			if (blockage.getConnections().stream().anyMatch(rooms::contains))
				objs.add(blockage);
		}
		return objs;
	}), Intl.intl("Select Obstructions in Rooms,-,Select the obstructions on the selected rooms"));

	/**
	 * The inverse of ROOM_BLOCKAGES: the union of the selected obstructions' connections, so a
	 * room under two selected obstructions is listed once.
	 */
	public static final UIHook BLOCKAGE_ROOMS = new UIHook(new SelectConnectedObjs(EgressBlockage.class, (md, blockages) -> {
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		for (Object blockage : blockages)
			objs.addAll(((EgressBlockage)blockage).getConnections());
		return objs;
	}), Intl.intl("Select Rooms of Obstructions,-,Select the rooms the selected obstructions lie on"));

	/**
	 * The type the selection is flattened to before the finder runs, and the type whose presence
	 * enables the command.
	 */
	private final Class<?> d_type;
	/**
	 * Maps the model and the flattened selection to the objects to select; it runs under the write
	 * lock after the topology update.
	 */
	private final BiFunction<MerlinData, Collection<?>, Set<IMerlinObj>> d_find;

	public SelectConnectedObjs(Class<?> type, BiFunction<MerlinData, Collection<?>, Set<IMerlinObj>> find)
	{
		d_type = type;
		d_find = find;
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(d_type));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<IMerlinObj> found;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			md.updateTopology();
			// Wrapping the flattened selection in an identity set gives the finders lookups by
			// object identity.
			found = d_find.apply(md, new LinkedIdentityHashSet<>(md.selection.flatten(d_type)));
		}
		ClearSelection.setSelection(md, Intl.intl("Select Connected Objects"), found);
	}
}
