/*
 * An immediate goal that clears the occupant's look-at target, so it faces the way it walks again.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/** The occupant faces where it walks again. */
public class LookAheadGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	@Override
	protected void apply(KB kb, OccAgent agent) {
		agent.setLookAt(null);
	}

	@Override
	public boolean equals(Object obj) {
		// Every instance is equal to every other, since the goal holds no settings; hashCode
		// returns a fixed value to match.
		return obj instanceof LookAheadGoal;
	}

	@Override
	public int hashCode() {
		return 0x10a8;
	}
}
