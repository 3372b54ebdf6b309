package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;

import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

/** Steering along the shortest path to a fixed goal. */
public class Shortest implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	private final PathGen.IPathGoal d_goal;

	public Shortest(PathGen.IPathGoal goal) {
		d_goal = goal;
	}

	@Override
	public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
		return d_goal;
	}

	/** The path steps the occupant may take: its restrictions, one-way doors, and closed doors unless ignoreClosed. */
	public static Predicate<PathChange> getPathFilter(KB kb, OccAgent agent, boolean ignoreClosed) {
		return agent.generatePathFilter(kb, ignoreClosed ? EdgeFilters.acceptAll() : TriFilters.rejectClosed(), Predicates.alwaysTrue(),
				OccAgent.PathFilterType.POINT_TO_POINT);
	}
}
