package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.ElevatorGoal;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import javax.vecmath.Point3d;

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

	private static double distToDoors(ANode room, Point3d p) {
		double d = Double.POSITIVE_INFINITY;
		for (ANode door : room.getAdjacentNodes())
			for (WingedEdge e : door.getDoorEdges())
				d = Math.min(d, p.distance(e.midpoint()));
		return d;
	}

	/**
	 * The free spot of the room farthest from its doors, of points a body's width apart over it;
	 * null where there is none.
	 */
	private static TriPoint freeSpot(KB kb, ANode room, OccAgent agent) {
		TriPoint best = null;
		for (TriPoint p : ElevatorGoal.getPlaces(room, agent.getPos(), agent.getOcc().bodyShape.getRadius()))
			if (isFree(kb, agent, p.p) && (best == null || distToDoors(room, p.p) > distToDoors(room, best.p)))
				best = p;
		return best;
	}

	/** Whether nobody else stands nearer the point than their two radii. */
	private static boolean isFree(KB kb, OccAgent agent, Point3d p) {
		for (OccAgent o : kb.getAgents())
			if (o != agent && !o.isDone() && Math.abs(o.getPos().z - p.z) < 1.0
					&& Math.hypot(o.getPos().x - p.x, o.getPos().y - p.y) < agent.getOcc().bodyShape.getRadius() + o.getOcc().bodyShape.getRadius())
				return false;
		return true;
	}

	/** Whether the occupant stands so close to a door of the room that it is in the way of those coming in. */
	private static boolean isNearDoor(ANode room, OccAgent agent) {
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
		return new ASeekInstance() {
			private static final long serialVersionUID = 1L;
			private TriPoint d_target = freeSpot(kb, room, agent);

			@Override
			public ISeekGoal getGoal() {
				return FillRoomGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				// another spot once someone else stands on it
				return (k, a) -> {
					if (d_target != null && !isFree(k, a, d_target.p))
						d_target = freeSpot(k, room, a);
					return d_target != null ? new PathGen.PointGoal(d_target) : null;
				};
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				return d_target == null || agent.getPos().distance(d_target.p) <= 0.5 || agent.isPathFailed() || agent.isSlow(kb) && distToDoors(room, agent.getPos()) > DOOR_CLEARANCE;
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
