/*
 * Removes each listed trigger from the knowledge base's active triggers when the goal begins.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.List;

/** Takes triggers (and the instances of trigger templates) out of the simulation. */
public class DestroyAttractorGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public final List<AttractorSim> attractors;

	public DestroyAttractorGoal(List<AttractorSim> attractors) {
		this.attractors = attractors;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		// Null entries are skipped.
		for (AttractorSim a : attractors)
			if (a != null)
				kb.removeActiveAttractor(a);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DestroyAttractorGoal g && GoalUtil.setsEqual(g.attractors, attractors);
	}

	@Override
	public int hashCode() {
		// The hash is identity-based and independent of order, in step with setsEqual in equals.
		return GoalUtil.setHashCode(attractors) ^ 0xde57;
	}
}
