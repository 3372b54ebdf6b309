package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/** A goal being carried out by one occupant. */
public interface IGoalInstance extends Serializable {

	/** Whether an occupant is idle (standing by choice) while carrying out a goal. */
	public static class IdleInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		static final IdleInfo UNKNOWN = new IdleInfo(false);
		static final IdleInfo IDLE = new IdleInfo(true);

		public final boolean idle;

		private IdleInfo(boolean idle) {
			this.idle = idle;
		}

		private Object readResolve() {
			return idle ? IDLE : UNKNOWN;
		}
	}

	static IdleInfo unknownIdleStatus() {
		return IdleInfo.UNKNOWN;
	}

	static IdleInfo idle() {
		return IdleInfo.IDLE;
	}

	IGoal getGoal();

	/** Whether the goal is done, so that the occupant goes on with its next goal. */
	boolean isReached(KB kb, OccAgent agent);

	/** Null when the occupant moves. */
	IdleInfo getIdleInfo(KB kb, OccAgent agent);

	IProgressNote getProgress(KB kb, OccAgent agent);

	/** Whether a trigger may interrupt the goal now. */
	boolean canInterrupt(KB kb, OccAgent agent);
}
