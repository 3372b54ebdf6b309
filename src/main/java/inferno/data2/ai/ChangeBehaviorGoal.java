/*
 * Picks a behavior from the urn once, when the goal begins, and hands it to the occupant's AI
 * core.
 */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Objects;

import thunderheadeng.util.stat.IUrn;

/** Switches the occupant to a behavior drawn from the urn; it starts that behavior's first goal. */
public class ChangeBehaviorGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public final IUrn<BehaviorSim> behaviors;

	public ChangeBehaviorGoal(IUrn<BehaviorSim> behaviors) {
		this.behaviors = behaviors;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		// The draw uses the knowledge base's random source for this occupant; a null draw leaves
		// the current behavior in place.
		BehaviorSim b = behaviors.getValue(kb.getTimeBasedRandom(agent.getOcc(), 0x1b873593L));
		if (b != null)
			agent.getAiCore().setBehavior(kb, agent, b);
	}

	@Override
	public boolean equals(Object obj) {
		// Urns compare by their weights rather than by identity, so urns with equal weights make
		// equal goals, and hashCode uses the same weights.
		return obj instanceof ChangeBehaviorGoal g && Objects.equals(g.behaviors.getWeights(), behaviors.getWeights());
	}

	@Override
	public int hashCode() {
		return behaviors.getWeights().hashCode();
	}
}
