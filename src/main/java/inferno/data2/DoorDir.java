package inferno.data2;

import inferno.sim.DoorQueue;

/**
 * The two sides of a door. The side of the door's first room is NEGATIVE and the other side
 * (second room, or outside for an exit from the first room) is POSITIVE; crossing a door counts
 * in the direction of the side it leads to.
 */
public enum DoorDir {
	POSITIVE, NEGATIVE;

	/** The side of the door that the triangle lies on; null stands for outside. */
	public static DoorDir get(ANode door, Tri tri) {
		DoorQueue dq = door.doorQueue;
		ANode r1 = dq != null ? dq.getR1() : null;
		if (tri == null)
			return r1 == null ? NEGATIVE : POSITIVE;
		return (r1 != null && tri.getNode() == r1) ? NEGATIVE : POSITIVE;
	}
}
