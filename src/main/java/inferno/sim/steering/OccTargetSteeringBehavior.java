/*
 * Steers an occupant to one target from a fixed list, using the KB's shared table of target
 * holders. Each getPathGoal call first checks that the table still names this occupant as the
 * holder. If it has no target, it picks and reserves one. It then switches between walking to the
 * target and standing at it, based on distance. getFacing reads the state left by the last
 * getPathGoal call.
 */
package inferno.sim.steering;

import inferno.data2.OccTarget;
import inferno.data2.TriPoint;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.seekarea.IdleParams;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Vector3d;

/**
 * Steering to a free occupant target: takes one (by priority, then nearest or at random), walks to
 * it and stands there facing the target's direction; looks for another if someone else took it.
 */
public class OccTargetSteeringBehavior implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	public static enum State { SEEKING, IDLING }

	private final OccTargetGoal.DistancePref d_distPref;
	private final OccTargetGoal.PriorityPref d_priorityPref;
	private final List<OccTarget> d_targets;
	private final IdleParams d_seekParams;
	private final IdleParams d_idleParams;
	/**
	 * Null until a target is reserved; cleared whenever the table names another holder or none.
	 */
	private OccTarget d_target;
	private State d_state = State.SEEKING;

	public OccTargetSteeringBehavior(KB kb, OccAgent agent, OccTargetGoal.DistancePref distPref, OccTargetGoal.PriorityPref priorityPref,
			List<OccTarget> targets, IdleParams seekParams, IdleParams idleParams) {
		d_distPref = distPref;
		d_priorityPref = priorityPref;
		d_targets = targets;
		d_seekParams = seekParams;
		d_idleParams = idleParams;
	}

	public OccTarget getCurrentTarget() {
		return d_target;
	}

	public State getState() {
		return d_state;
	}

	@Override
	public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
		OccTarget.Targets all = kb.getOccTargets();
		// Losing the reservation drops the target and restarts seeking, so the next step picks
		// afresh.
		if (d_target != null && all.getHolder(d_target) != agent) {
			d_target = null;
			d_state = State.SEEKING;
		}
		if (d_target == null && (d_target = choose(kb, agent)) == null)
			return null;
		double d = agent.getPos().distance(d_target.location.p);
		// The two radii give hysteresis. With both arrive radii at 0.5 m, the occupant stands once
		// within 0.5 m and walks again only when pushed beyond 2 m, so small jostling does not
		// toggle it.
		if (d_state == State.IDLING && d > d_idleParams.arriveRadius * 4)
			d_state = State.SEEKING;
		else if (d_state == State.SEEKING && d <= d_seekParams.arriveRadius)
			d_state = State.IDLING;
		// Returning null while idling makes the occupant stand where it is.
		return d_state == State.IDLING ? null : new PathGen.PointGoal(d_target.location);
	}

	@Override
	public Vector3d getFacing(KB kb, OccAgent agent) {
		// Facing is given only while standing at a held target; otherwise the occupant keeps its
		// direction.
		return d_state == State.IDLING && d_target != null ? d_target.orient : null;
	}

	private OccTarget choose(KB kb, OccAgent agent) {
		OccTarget.Targets all = kb.getOccTargets();
		List<OccTarget> free = new ArrayList<>();
		for (OccTarget t : d_targets) {
			OccAgent holder = all.getHolder(t);
			// A target this occupant already holds counts as free, so it is not blocked by its own
			// reservation.
			if (holder == null || holder == agent)
				free.add(t);
		}
		if (free.isEmpty())
			return null;
		// Only the targets of the preferred priority are candidates
		if (d_priorityPref != OccTargetGoal.PriorityPref.NONE) {
			// Example with LOWER and free priorities 2, 1, 1: best ends at 1, and only the two
			// priority-1 targets remain.
			double best = d_priorityPref == OccTargetGoal.PriorityPref.LOWER ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
			for (OccTarget t : free)
				best = d_priorityPref == OccTargetGoal.PriorityPref.LOWER ? Math.min(best, t.priority) : Math.max(best, t.priority);
			final double pri = best;
			free.removeIf(t -> t.priority != pri);
		}
		OccTarget chosen = null;
		if (d_distPref == OccTargetGoal.DistancePref.RANDOM) {
			// free is non-empty here, so nextInt gets a positive bound.
			Random r = kb.getTimeBasedRandom(agent.getOcc(), 0x3c6ef372L);
			chosen = free.get(r.nextInt(free.size()));
		} else {
			List<TriPoint> pts = new ArrayList<>();
			for (OccTarget t : free)
				pts.add(t.location);
			// One search against all free locations at once, rejecting closed doors. The path's
			// last point tells which target was reached.
			PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), agent.getLoc().tri, null, null, agent.getPos(),
					new PathGen.MultiPointGoal(pts), agent.getGeometryRadius(), 0, Double.MAX_VALUE, Shortest.getPathFilter(kb, agent, false), null);
			if (result.isSuccessful()) {
				TriPoint end = result.getPoints().get(result.getPoints().size() - 1);
				// Matches within 1e-6. If several targets share that point, the last in list order
				// wins; no match leaves chosen null.
				for (OccTarget t : free)
					if (t.location.tolEquals(end, 1e-6))
						chosen = t;
			}
		}
		// A failed reservation returns null, so the occupant stands for this call and tries again
		// on the next.
		if (chosen != null && !all.reserve(chosen, agent))
			chosen = null;
		return chosen;
	}
}
