/*
 * Hands the occupant to the meta queue, which picks a base queue. The instance then asks that base
 * queue for the steering point, completion, idling and interruption. With no option from the meta
 * queue the goal is done at the first check; with an option but no base queue, the instance later
 * falls back to the queue the group's leader is in.
 */
package inferno.data2.ai;

import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * Joins a queue: the queue picks a path for the occupant, moves it up the line to a service
 * point, and lets it go when served.
 */
public class QueueGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	public final QMetaQueue queue;

	public QueueGoal(QMetaQueue queue) {
		this.queue = queue;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(kb, agent);
	}

	private class Instance extends ASeekInstance {
		private static final long serialVersionUID = 1L;
		/**
		 * The base queue in use, kept once found; null until the occupant or its leader is in one.
		 */
		private QBaseQueue d_base;
		/**
		 * Set when the meta queue gave no option.
		 */
		private boolean d_noQueue;

		Instance(KB kb, OccAgent agent) {
			// Joining runs at construction, so the occupant is registered with a queue before its
			// steering is made.
			join(kb, agent);
		}

		private void join(KB kb, OccAgent agent) {
			QMetaQueue.ProcessOption option = queue.processOccupant(kb, agent);
			if (option == null) {
				d_noQueue = true;
				return;
			}
			d_base = option.parentQ;
			if (d_base != null)
				d_base.addUnprocessedOccupant(agent, option);
		}

		/** The base queue the occupant (or its group's leader) is in. */
		private QBaseQueue getBase(KB kb, OccAgent agent) {
			if (d_base == null) {
				// The lookup is repeated on each call while d_base is null, so a follower picks up
				// its leader's queue once the leader has joined one.
				OccAgent leader = agent.getGroup().map(g -> g.getLeader()).orElse(null);
				if (leader != null)
					d_base = kb.getOccQueue(leader).orElse(null);
			}
			return d_base;
		}

		@Override
		public ISeekGoal getGoal() {
			return QueueGoal.this;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			return new ISteeringBehavior() {
				private static final long serialVersionUID = 1L;

				@Override
				public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
					QBaseQueue base = getBase(kb, agent);
					if (base == null)
						return null;
					TriPoint tp = base.getOccupantTriPoint(agent, base.getLeaderOfOcc(agent));
					// No path goal while there is no base queue, or while the queue gives no point
					// on the mesh.
					if (tp == null || tp.tri == null)
						return null;
					return new PathGen.PointGoal(tp);
				}
			};
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			if (d_noQueue)
				return true;
			QBaseQueue base = getBase(kb, agent);
			// Without a base queue the goal stays unreached, unless d_noQueue was set.
			return base != null && base.getOccupantReady(agent, true);
		}

		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			QBaseQueue base = getBase(kb, agent);
			if (base != null && (base.isOccupantIdling(agent) || base.isOccupantServicing(agent)))
				return IGoalInstance.idle();
			return null;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			QBaseQueue base = getBase(kb, agent);
			// With no base queue, a trigger may interrupt at any time.
			return base == null || base.canInterruptOccupant(agent);
		}

		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			QBaseQueue base = getBase(kb, agent);
			if (base != null)
				base.markRemoveOccupant(agent);
			// The occupant is only marked for removal from the queue; no seek area and no resume
			// data are returned.
			return new Pair<>(null, null);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof QueueGoal g && g.queue == queue;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(queue);
	}
}
