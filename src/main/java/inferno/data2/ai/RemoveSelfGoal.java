package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/** Takes the occupant out of the simulation where it is. */
public class RemoveSelfGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public static final RemoveSelfGoal INSTANCE = new RemoveSelfGoal();

	private RemoveSelfGoal() {
	}

	private Object readResolve() {
		return INSTANCE;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		kb.removeAgent(agent);
	}
}
