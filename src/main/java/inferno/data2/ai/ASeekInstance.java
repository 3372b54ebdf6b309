/*
 * Supplies the defaults shared by the moving goals' instances, leaving getGoal, the steering
 * behavior and isReached to each subclass. By default no seek area is returned on update, on query
 * or at the end, crossing a door does nothing, the instance is not always terminal, there is no
 * idle info, and it can be interrupted at any point.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/** The common part of the moving goals' instances: they leave no area and can be broken off. */
public abstract class ASeekInstance implements ISeekGoalInstance {
	private static final long serialVersionUID = 1L;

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
		// Passes no previous note; getSeekProgress ignores it and reports NOT_PROGRESSING only
		// while the occupant is slow and not waiting.
		return GoalUtil.getSeekProgress(kb, agent, null);
	}

	@Override
	public boolean canInterrupt(KB kb, OccAgent agent) {
		return true;
	}

	@Override
	public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
		// Both halves are null, so an interrupt leaves no seek area and no state.
		return new Pair<>(null, null);
	}
}
