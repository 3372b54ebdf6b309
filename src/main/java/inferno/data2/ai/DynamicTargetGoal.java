package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Goes to a target the supplier picks (another occupant, the current trigger), following it as it
 * moves or going to where it was when picked, and is done within the arrival radius of it.
 */
public class DynamicTargetGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	/** Whether the occupant follows the target or goes to where the target was when it was picked. */
	public static enum Tracking { FOLLOW_TARGET, INITIAL_LOCATION }

	/** What happens when there is no target: the goal is skipped, or the occupant waits for one. */
	public static enum TargetNotFound { SKIP, WAIT }

	/** What happens when the target cannot be reached: the goal is skipped, or the occupant waits. */
	public static enum TargetUnreachable { SKIP, WAIT }

	public final ITargetPtSupplier supplier;
	public final Tracking tracking;
	public final double radius;
	public final TargetNotFound notFound;
	public final TargetUnreachable unreachable;

	public DynamicTargetGoal(ITargetPtSupplier supplier, Tracking tracking, double radius, TargetNotFound notFound, TargetUnreachable unreachable) {
		this.supplier = supplier;
		this.tracking = tracking;
		this.radius = radius;
		this.notFound = notFound;
		this.unreachable = unreachable;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new ASeekInstance() {
			private static final long serialVersionUID = 1L;
			private ITpSource d_target;
			private TriPoint d_fixed;
			private double d_tSearch = Double.NEGATIVE_INFINITY;
			private boolean d_skip;

			private TriPoint targetPoint() {
				return tracking == Tracking.INITIAL_LOCATION ? d_fixed : d_target.getTriPoint();
			}

			@Override
			public ISeekGoal getGoal() {
				return DynamicTargetGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				return new ISteeringBehavior() {
					private static final long serialVersionUID = 1L;

					@Override
					public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
						double t = kb.getCurrentSimTime();
						if (d_target != null && !supplier.isTarget(kb, agent, d_target))
							d_target = null;
						if (d_target == null && t >= d_tSearch) {
							d_tSearch = t + kb.getParams().dynamictarget_search_dt;
							d_target = supplier.get(kb, agent);
							if (d_target != null)
								d_fixed = d_target.getTriPoint();
							else if (notFound == TargetNotFound.SKIP || !supplier.getHasMoreTargets(kb, agent))
								d_skip = true;
						}
						if (d_target == null)
							return null;
						if (agent.isPathFailed() && unreachable == TargetUnreachable.SKIP)
							d_skip = true;
						TriPoint tp = targetPoint();
						return tp != null && tp.tri != null ? new PathGen.PointGoal(tp) : null;
					}
				};
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				if (d_skip)
					return true;
				if (d_target == null)
					return false;
				TriPoint tp = targetPoint();
				return tp != null && agent.getPos().distance(tp.p) <= radius;
			}
		};
	}

	@Override
	public void getTagRefs(Consumer<? super Tag> refs) {
		if (supplier instanceof ITargetPtSupplier.BasicTaggedOccSupplier s)
			s.tags.forEach(refs);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DynamicTargetGoal g && g.supplier.equals(supplier) && g.tracking == tracking && g.radius == radius
				&& g.notFound == notFound && g.unreachable == unreachable;
	}

	@Override
	public int hashCode() {
		return Objects.hash(supplier, tracking, radius, notFound, unreachable);
	}
}
