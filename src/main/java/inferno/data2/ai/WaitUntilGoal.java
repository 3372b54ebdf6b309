/*
 * Waits until an event time, asking the time source at each check, so a time that only becomes
 * known later still ends the wait.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Objects;

/** Waits until a time. */
public class WaitUntilGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	public final WaitMode mode;
	public final IEventTime time;

	public WaitUntilGoal(WaitMode mode, IEventTime time) {
		this.mode = mode;
		this.time = time;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public IGoalInstance begin(KB kb, OccAgent agent) {
		return new AWaitInstance() {
			private static final long serialVersionUID = 1L;

			@Override
			public IGoal getGoal() {
				return WaitUntilGoal.this;
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				double t = time.getTime(kb);
				// NaN means the time is not known yet and keeps the goal unreached. Otherwise the
				// 1e-9 tolerance accepts, for example, simulation time 4.9999999999 for a time of
				// 5.
				return !Double.isNaN(t) && kb.getCurrentSimTime() >= t - 1e-9;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WaitUntilGoal g && g.mode == mode && Objects.equals(g.time, time);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mode, time);
	}
}
