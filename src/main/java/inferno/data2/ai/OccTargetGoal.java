/*
 * Seek goal that sends an occupant to one of a list of occupant targets and decides when it has
 * arrived and settled. begin builds an Instance around the goal's cached, priority-sorted target
 * list; the Instance creates an OccTargetSteeringBehavior, and update watches for that behavior's
 * IDLING state to record the reached target and a deadline for turning to the target's
 * orientation. isReached then checks group membership, the required orientation and that deadline.
 * generateSteeringBehavior must be called before getSeekArea, getIdleInfo or update, since they
 * all use the steering object.
 */
package inferno.data2.ai;

import inferno.data2.OccTarget;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.OccTargetsSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class OccTargetGoal implements ISeekGoal, Serializable {
	static final long serialVersionUID = 1L;
	
	public static enum DistancePref { RANDOM, NEAREST };
	public static enum PriorityPref { NONE, LOWER, HIGHER };
	
	public final Collection<OccTarget> targets;
	public final DistancePref distPref;
	public final PriorityPref priorityPref;
	/**
	 * Transient cache, rebuilt on demand by getLocs after deserialization.
	 */
	private transient List<OccTarget> d_targets;
	
	public OccTargetGoal(Collection<OccTarget> targets, DistancePref choice, PriorityPref priority) {
		this.targets = targets;
		distPref = choice;
		priorityPref = priority;
	}
	
	@Override
	public int hashCode() {
		// Hashes the targets with GoalUtil.setHashCode to match the GoalUtil.setsEqual comparison
		// in equals.
		return 0x742398 ^ Objects.hash(GoalUtil.setHashCode(targets), distPref, priorityPref);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof OccTargetGoal &&
				GoalUtil.setsEqual(targets, ((OccTargetGoal)obj).targets) && ((OccTargetGoal)obj).distPref == distPref && ((OccTargetGoal)obj).priorityPref == priorityPref);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		// Every instance shares the goal's cached list instead of a copy.
		return new Instance(kb, this, getLocs(kb));
	}
	
	/** @return the given targets sorted by priority, or all occupant targets if none were given */
	public synchronized List<OccTarget> getLocs(KB kb) {
		// The first call fixes the list; later calls return the same list even if the kb's targets
		// change.
		if (d_targets == null) {
			if (this.targets.isEmpty()) {
				d_targets = kb.getAllOccTargets();
			} else {
				d_targets = new ArrayList(this.targets);
				// Ascending priority, e.g. priorities 3, 1, 2 become 1, 2, 3; the stable sort
				// keeps input order for ties.
				Collections.sort(d_targets, (t1, t2) -> Double.compare(t1.priority, t2.priority));
			}
			assert !d_targets.isEmpty();
		}
		return d_targets;
	}
	
	protected static class Instance implements ISeekGoalInstance, Serializable {
		static final long serialVersionUID = 1L;
		private final OccTargetGoal d_goal;
		private final List<OccTarget> d_targets;
		/**
		 * Set once by generateSteeringBehavior and used by update, getSeekArea and getIdleInfo.
		 */
		private OccTargetSteeringBehavior d_steering;
		private OccTarget d_reachedLoc;
		/**
		 * NaN until update records a reached target; isReached reads it only after d_reachedLoc is
		 * set, and update sets both together.
		 */
		private double d_maxTimeEnd = Double.NaN;
		private transient IProgressNote d_prevProgress;
		
		public Instance(KB kb, OccTargetGoal goal, List<OccTarget> targets) {
			d_goal = goal;
			d_targets = targets;
		}

		@Override
		public ISeekGoal getGoal() { return d_goal; }

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			assert d_steering == null;
			d_steering = new OccTargetSteeringBehavior(kb, agent, d_goal.distPref, d_goal.priorityPref, d_targets, IdleParams.DEFAULT, IdleParams.DEFAULT);
			return d_steering;
		}
		
		private static boolean isInGroup(KB kb, OccAgent agent) {
			// A group of one does not count; the size must exceed 1.
			return agent.getGroup().filter(g -> g.getCurrentSize() > 1).isPresent();
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			if (isInGroup(kb, agent)) {
				// Being in a group of more than one counts as reached
				return true; 
			} else if (d_reachedLoc == null) {
				return false;
			} else if (d_reachedLoc.orient == null || d_reachedLoc.orient.lengthSquared() == 0.0) {
				return true;
			} else if (theUtil.ge(kb.getCurrentSimTime(), d_maxTimeEnd, 1e-6)) {
				// Time to turn towards the target orientation has run out
				return true;
			} else if (agent.getDirFacing().epsilonEquals(d_reachedLoc.orient, 1e-6)) {
				return true;
			} else {
				return false;
			}
		}
		
		protected OccTargetsSeekArea asSeekArea() {
			return new OccTargetsSeekArea(d_goal.distPref, d_goal.priorityPref, d_targets, 0);
		}

		@Override
		public ISeekArea end(KB kb, OccAgent agent) {
			// Only a goal that reached a target hands back a seek area when it ends.
			if (d_reachedLoc == null)
				return null;
			else
				return asSeekArea();
		}

		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			OccTarget target = d_steering.getCurrentTarget();
			if (target != null)
				return asSeekArea();
			else
				return null;
		}

		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			// No idle info while a target is set
			OccTarget target = d_steering.getCurrentTarget();
			if (target != null) {
				return null;
			}
			return IGoalInstance.unknownIdleStatus();
		}

		@Override
		public ISeekArea update(KB kb, OccAgent agent) {
			if (d_steering.getState() == OccTargetSteeringBehavior.State.IDLING) {
				OccTarget reachedLoc = d_steering.getCurrentTarget();
				// Skipping a target already processed keeps the deadline from being pushed back on
				// every update while idling.
				if (reachedLoc == null || reachedLoc == d_reachedLoc)
					return null;
				
				d_reachedLoc = reachedLoc;
				double settleTime = 0.0;
				double travelDist = agent.getPos().distance(d_reachedLoc.location.p);
				// Travel time is added only when the agent is more than 1e-3 from the target
				// point.
				if (!theUtil.eq0(travelDist, 1e-3))
					settleTime += OccAgent.calcTravelTime(agent.getOcc().vel.length(), OccAgent.getMaxVel(kb, agent.getOcc(), 0.0, null), agent.getMaxStartAccel(kb), travelDist);
				if (d_reachedLoc.orient != null) {
					OccAgent.TurnInfo turnInfo = agent.getTurnInfo(kb, GeomConstants.VEC3D_ZERO, agent.getOcc().orient, d_reachedLoc.orient, GeomConstants.VEC3D_ZERO);
					if (turnInfo.forcedOrient() != null) {
						// Forced orientation: allow a fixed settle time
						settleTime += 1.0;
					} else {
						// Turn time is angle divided by turning rate, e.g. an angle of 1.5 at a
						// rate of 3.0 adds 0.5.
						double turnTime = (turnInfo.angle() / turnInfo.turningRate());
						settleTime += turnTime;
					}
				}
				// Example: a settle time of 1.5 gives a deadline of now + 7.5 with a vehicle and
				// now + 3.0 without.
				final double factor = agent.getVehicle() != null ? 5.0 : 2.0;
				d_maxTimeEnd = kb.getCurrentSimTime() + factor * settleTime;
			}

			return null;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) { }

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) { 
			d_prevProgress = GoalUtil.getSeekProgress(kb, occ, d_prevProgress);
			return d_prevProgress;
		}
		
		@Override
		public boolean isAlwaysTerminal() {
			return false;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true;
		}
		
		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			// The seek area built from the same targets goes with a null second value.
			return new Pair(asSeekArea(), null);
		}
	}
}
