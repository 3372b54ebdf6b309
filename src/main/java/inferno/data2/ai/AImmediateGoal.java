package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/** A goal that does its work at once when it begins. */
abstract class AImmediateGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IGoalInstance begin(KB kb, OccAgent agent) {
		apply(kb, agent);
		return null;
	}

	protected abstract void apply(KB kb, OccAgent agent);
}
