/*
 * Marks the occupant as waiting until the end when the goal begins, and returns an instance that
 * is never reached, so the occupant does not go on to a next goal from here.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Objects;

/** Waits until the simulation ends; the occupant counts as having completed its evacuation. */
public class WaitUntilEndGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	public final WaitMode mode;

	public WaitUntilEndGoal(WaitMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public IGoalInstance begin(KB kb, OccAgent agent) {
		// The flag is set once, at begin; nothing in the instance clears it.
		agent.setWaitingUntilEnd(true);
		return new AWaitInstance() {
			private static final long serialVersionUID = 1L;

			@Override
			public IGoal getGoal() {
				return WaitUntilEndGoal.this;
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				return false;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WaitUntilEndGoal g && g.mode == mode;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mode, 17);
	}
}
