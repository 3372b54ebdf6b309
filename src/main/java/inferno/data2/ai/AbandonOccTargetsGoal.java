package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/** Gives up the occupant targets the occupant holds. */
public class AbandonOccTargetsGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	/** The current target, or all the occupant holds; an occupant holds one target at a time. */
	public static enum Which { CURRENT, ALL }

	public final Which which;

	public AbandonOccTargetsGoal(Which which) {
		this.which = which;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		kb.getOccTargets().release(agent);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AbandonOccTargetsGoal g && g.which == which;
	}

	@Override
	public int hashCode() {
		return which.hashCode();
	}
}
