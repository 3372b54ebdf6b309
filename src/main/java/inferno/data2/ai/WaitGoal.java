/*
 * Draws a wait length from the distribution when the goal begins, using a time-based random for
 * the occupant, and converts it to seconds. The goal is done once simulation time reaches the
 * start time plus that length.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/** Waits for a time drawn for each occupant. */
public class WaitGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	public final WaitMode mode;
	public final IDistributedVal<UnitDouble> time;

	public WaitGoal(WaitMode mode, IDistributedVal<UnitDouble> time) {
		this.mode = mode;
		this.time = time;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public IGoalInstance begin(KB kb, OccAgent agent) {
		double wait = time.getValue(kb.getTimeBasedRandom(agent.getOcc(), 0x2545f491L)).getValue(SI.SECOND);
		// The end time is fixed here, so the instance compares against a stored value and never
		// draws again.
		double end = kb.getCurrentSimTime() + wait;
		return new AWaitInstance() {
			private static final long serialVersionUID = 1L;

			@Override
			public IGoal getGoal() {
				return WaitGoal.this;
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				// The 1e-9 tolerance lets a time that falls on the end within rounding count as
				// done; for example, an end of 10.0 is reached at 9.9999999999.
				return kb.getCurrentSimTime() >= end - 1e-9;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WaitGoal g && g.mode == mode && Objects.equals(g.time, time);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mode, time);
	}
}
