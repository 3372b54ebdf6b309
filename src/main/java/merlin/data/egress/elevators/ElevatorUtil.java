package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Finds the floors elevator levels serve.
 */
public class ElevatorUtil
{
	/**
	 * The floor of a room: for an elevator level the floor its doors open onto (counting disabled
	 * doors and rooms too), for any other room the floor that holds it; null if none.
	 */
	public static Floor getFloor(MerlinData md, EgressRoom room)
	{
		if (room instanceof ElevatorRoom) return getFloor(md, (ElevatorRoom) room, true);
		return md.hierarchy.getAncestor(room, Floor.class);
	}

	/**
	 * The floor the level's doors open onto; with includeDisabled false only enabled doors onto
	 * enabled rooms count. Null if none.
	 */
	public static Floor getFloor(MerlinData md, ElevatorRoom room, boolean includeDisabled)
	{
		for (ElevatorDoor door : room.getElevatorDoors()) {
			if (!includeDisabled && !door.isEnabled()) continue;
			IEgressOccupiable other = getOtherRoom(room, door);
			if (other == null) continue;
			if (!includeDisabled && other instanceof AEgressComp && !((AEgressComp) other).isEnabled()) continue;
			Floor floor = md.hierarchy.getAncestor(other, Floor.class);
			if (floor != null) return floor;
		}
		return null;
	}

	/** The floor that the given door of the level opens onto, or null. */
	public static Floor getFloor(MerlinData md, ElevatorRoom room, ElevatorDoor door)
	{
		IEgressOccupiable other = getOtherRoom(room, door);
		return other == null ? null : md.hierarchy.getAncestor(other, Floor.class);
	}

	private static IEgressOccupiable getOtherRoom(ElevatorRoom room, ElevatorDoor door)
	{
		if (door.getRoom1() != null && door.getRoom1() != room) return door.getRoom1();
		if (door.getRoom2() != null && door.getRoom2() != room) return door.getRoom2();
		return null;
	}
}
