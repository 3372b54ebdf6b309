package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/** The common part of the moving goals' instances: they leave no area and can be broken off. */
abstract class ASeekInstance implements ISeekGoalInstance {
	private static final long serialVersionUID = 1L;
	private transient IProgressNote d_progress;

	@Override
	public abstract ISeekGoal getGoal();

	@Override
	public abstract ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

	@Override
	public ISeekArea update(KB kb, OccAgent agent) {
		return null;
	}

	@Override
	public ISeekArea getSeekArea(KB kb, OccAgent agent) {
		return null;
	}

	@Override
	public ISeekArea end(KB kb, OccAgent agent) {
		return null;
	}

	@Override
	public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
	}

	@Override
	public boolean isAlwaysTerminal() {
		return false;
	}

	@Override
	public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
		return null;
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		d_progress = GoalUtil.getSeekProgress(kb, agent, d_progress);
		return d_progress;
	}

	@Override
	public boolean canInterrupt(KB kb, OccAgent agent) {
		return true;
	}

	@Override
	public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
		return new Pair<>(null, null);
	}
}
