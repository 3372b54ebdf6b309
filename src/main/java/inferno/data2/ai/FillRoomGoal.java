package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;

/**
 * Moves the occupant away from the doors into its room, to leave room for those still coming in;
 * only when it stands close to a door (ONLY_IF_NECESSARY) or always.
 */
public class FillRoomGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	/** Distance from a door within which an occupant is in the way. */
	private static final double DOOR_CLEARANCE = 1.0;

	public static final FillRoomGoal ONLY_IF_NECESSARY = new FillRoomGoal(true);

	public final boolean onlyIfNecessary;

	public FillRoomGoal(boolean onlyIfNecessary) {
		this.onlyIfNecessary = onlyIfNecessary;
	}

	private static double distToDoors(ANode room, javax.vecmath.Point3d p) {
		double d = Double.POSITIVE_INFINITY;
		for (ANode door : room.getAdjacentNodes())
			for (WingedEdge e : door.getDoorEdges())
				d = Math.min(d, p.distance(e.midpoint()));
		return d;
	}

	/** Whether the occupant stands so close to a door of the room that it is in the way of those coming in. */
	static boolean isNearDoor(ANode room, OccAgent agent) {
		return distToDoors(room, agent.getPos()) <= DOOR_CLEARANCE + agent.getOcc().bodyShape.getRadius();
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		ANode room = agent.getOcc().curNode;
		if (room == null || room.getMesh().isEmpty() || onlyIfNecessary && !isNearDoor(room, agent))
			return null;
		// The middle of the room's triangle farthest from its doors
		Tri best = null;
		double bestD = -1;
		for (Tri t : room.getMesh()) {
			double d = distToDoors(room, t.centroid);
			if (d > bestD) {
				bestD = d;
				best = t;
			}
		}
		TriPoint target = new TriPoint(best, best.centroid);
		return new ASeekInstance() {
			private static final long serialVersionUID = 1L;

			@Override
			public ISeekGoal getGoal() {
				return FillRoomGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				return new Shortest(new PathGen.PointGoal(target));
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				return agent.getPos().distance(target.p) <= 0.5 || agent.isPathFailed() || agent.isSlow(kb) && distToDoors(room, agent.getPos()) > DOOR_CLEARANCE;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FillRoomGoal g && g.onlyIfNecessary == onlyIfNecessary;
	}

	@Override
	public int hashCode() {
		return onlyIfNecessary ? 0xf111 : 0xf110;
	}
}
