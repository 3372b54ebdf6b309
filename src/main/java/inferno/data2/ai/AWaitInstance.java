package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/** The common part of waiting goals' instances: the occupant stands idle. */
abstract class AWaitInstance implements IGoalInstance {
	private static final long serialVersionUID = 1L;

	@Override
	public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
		return IGoalInstance.idle();
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		return IProgressNote.PROGRESSING;
	}

	@Override
	public boolean canInterrupt(KB kb, OccAgent agent) {
		return true;
	}
}
