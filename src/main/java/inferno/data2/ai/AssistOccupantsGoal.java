package inferno.data2.ai;

import common.data.ClientAwareness;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.util.List;
import java.util.Set;

/**
 * Assists the team's clients one after another: walks to a client it knows of, attaches to it and
 * stays with it until the client lets it go; done when no client is left for it.
 */
public class AssistOccupantsGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	/** How close an assistant comes to a client (beyond their bodies) to attach. */
	private static final double ATTACH_GAP = 0.3;

	public final AssistedEvacTeam team;
	public final ClientAwareness awareness;
	public final Set<ANode> rooms;
	public final double radius;

	public AssistOccupantsGoal(AssistedEvacTeam team, ClientAwareness awareness, Set<ANode> rooms, double radius) {
		this.team = team;
		this.awareness = awareness;
		this.rooms = rooms;
		this.radius = radius;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	private boolean isAware(KB kb, OccAgent assistant, OccAgent client) {
		switch (awareness) {
			case ROOMS:
				return rooms.contains(client.getOcc().curNode);
			case LINE_OF_SIGHT:
				return assistant.getPos().distance(client.getPos()) <= radius
						&& !kb.getMesh().isPathObstructed(assistant.getLoc(), client.getLoc(), 0, c -> true);
			default:
				return true;
		}
	}

	/** The next client: the first listed in the team's order, else the nearest. */
	private OccAgent choose(KB kb, OccAgent assistant) {
		List<OccAgent> free = team.getFreeClients(assistant);
		free.removeIf(c -> c.getAssistant() != null || !isAware(kb, assistant, c));
		OccAgent best = null;
		int bestIx = Integer.MAX_VALUE;
		double bestD = Double.POSITIVE_INFINITY;
		for (OccAgent c : free) {
			int ix = team.getAssistOrder().indexOf(c.getId());
			ix = ix < 0 ? Integer.MAX_VALUE : ix;
			double d = assistant.getPos().distance(c.getPos());
			if (ix < bestIx || ix == bestIx && d < bestD) {
				best = c;
				bestIx = ix;
				bestD = d;
			}
		}
		if (best != null)
			team.reserve(best, assistant);
		return best;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new ASeekInstance() {
			private static final long serialVersionUID = 1L;
			private OccAgent d_target;
			private boolean d_done;

			@Override
			public ISeekGoal getGoal() {
				return AssistOccupantsGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				return new ISteeringBehavior() {
					private static final long serialVersionUID = 1L;

					@Override
					public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
						OccAgent client = agent.getClient();
						if (client != null)
							return new PathGen.PointGoal(client.getLoc());
						if (d_target != null && (d_target.isDone() || d_target.getAssistant() != null))
							d_target = null;
						if (d_target == null && (d_target = choose(kb, agent)) == null) {
							d_done = true;
							return null;
						}
						d_done = false;
						double gap = agent.getPos().distance(d_target.getPos()) - agent.getOcc().bodyShape.getRadius()
								- d_target.getOcc().bodyShape.getRadius();
						if (gap <= ATTACH_GAP) {
							d_target.attachAssistant(agent, team);
							d_target = null;
							return null;
						}
						return new PathGen.PointGoal(d_target.getLoc());
					}
				};
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				// looks once more: a client who began to wait in the last step after the assistant looked is
				// found now, so the order the agents step in doesn't decide
				return d_done && agent.getClient() == null && (d_target = choose(kb, agent)) == null;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AssistOccupantsGoal g && g.team == team && g.awareness == awareness && GoalUtil.setsEqual(g.rooms, rooms)
				&& g.radius == radius;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(team) ^ awareness.hashCode() ^ Double.hashCode(radius);
	}
}
