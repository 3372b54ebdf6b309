package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Removes the area of a room from the rooms of the model it overlaps, so that rooms do not
 * overlap (used when a room is drawn over others, and to check old files for overlaps).
 */
public class SubtractAction
{
	/** Option: hidden and disabled rooms count too (otherwise only visible, enabled ones). */
	public static final int INCLUDE_HIDDEN = 4;

	/** Rooms further apart in z than this do not overlap. */
	private static final double Z_TOL = 1e-3;

	/**
	 * For each room of the model that the given rooms overlap, the given rooms that overlap it
	 * (a room is never listed against itself).
	 */
	public static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app, MerlinData md, int options, List<EgressRoom> rooms)
	{
		Map<EgressRoom, List<EgressRoom>> map = new LinkedIdentityHashMap<>();
		for (EgressRoom existing : md.floors.getDeepMembers(EgressRoom.class))
		{
			if ((options & INCLUDE_HIDDEN) == 0 && (!existing.isVisible() || !existing.isEnabled()))
				continue;
			AABox eb = existing.getBounds();
			for (EgressRoom room : rooms)
			{
				AABox rb = room.getBounds();
				if (room == existing || rb.getMinX() >= eb.getMaxX() || rb.getMaxX() <= eb.getMinX() || rb.getMinY() >= eb.getMaxY()
						|| rb.getMaxY() <= eb.getMinY() || rb.getMinZ() > eb.getMaxZ() + Z_TOL || rb.getMaxZ() < eb.getMinZ() - Z_TOL)
					continue;
				if (!existing.haveCommonFaces(room.getModel(), false).isEmpty())
					map.computeIfAbsent(existing, r -> new ArrayList<>()).add(room);
			}
		}
		return map;
	}

	/**
	 * Takes the room's area out of every room it overlaps, with undo entries (inside the caller's
	 * lock and undo block). Rooms left without area are deleted; the changed ones are handed to
	 * toClean.
	 */
	public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean, EgressRoom room)
	{
		List<EgressRoom> emptied = new ArrayList<>();
		for (Map.Entry<EgressRoom, List<EgressRoom>> entry : getReplaceMap(app, md, options, List.of(room)).entrySet())
		{
			EgressRoom existing = entry.getKey();
			if (!existing.getModificationsAllowed())
				continue;
			Undo.insertUndoEntry_propRestore(md, existing, EgressRoom.MODEL);
			if (!existing.sub(room))
				continue;
			if (existing.getModel().getFaces().isEmpty())
				emptied.add(existing);
			else
				toClean.accept(existing);
		}
		if (!emptied.isEmpty())
			Delete.taskRemoveAll(md, emptied);
	}
}
