package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/** A goal that moves the occupant somewhere. */
public interface ISeekGoal extends IGoal {

	@Override
	ISeekGoalInstance begin(KB kb, OccAgent agent);
}
