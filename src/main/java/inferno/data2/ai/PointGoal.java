/*
 * Moves the occupant along the shortest path to a fixed point, and counts the goal done once the
 * occupant stands within the arrival radius, which is never taken as less than 0.15.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;

/** Goes to a point (a waypoint) and is done within the arrival radius of it. */
public class PointGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	/** Smallest arrival radius, since other occupants may stand on the point. */
	private static final double MIN_RADIUS = 0.15;

	public final TriPoint point;
	public final double radius;

	public PointGoal(TriPoint point, double radius) {
		this.point = point;
		this.radius = radius;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new ASeekInstance() {
			private static final long serialVersionUID = 1L;

			@Override
			public ISeekGoal getGoal() {
				return PointGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				return new Shortest(new PathGen.PointGoal(point));
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				// Example: a radius of 0.05 is checked as 0.15, while a radius of 0.5 is kept as
				// 0.5; the distance runs from the occupant's position to point.p.
				return agent.getPos().distance(point.p) <= Math.max(radius, MIN_RADIUS);
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		// Equality takes in the exact radius, so goals to the same point with different radii are
		// not shared.
		return obj instanceof PointGoal g && g.point.equals(point) && g.radius == radius;
	}

	@Override
	public int hashCode() {
		return point.hashCode() * 31 + Double.hashCode(radius);
	}
}
