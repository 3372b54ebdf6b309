/*
 * Puts the occupant on the waiting list of each team when the goal begins. The goal is done once
 * the occupant has an assistant, and at that point the occupant is taken off every team's list.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Set;

/** Waits until an assistant of one of the teams comes and attaches to the occupant. */
public class WaitForAssistanceGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	public final WaitMode mode;
	public final Set<AssistedEvacTeam> teams;

	public WaitForAssistanceGoal(WaitMode mode, Set<AssistedEvacTeam> teams) {
		this.mode = mode;
		this.teams = teams;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public IGoalInstance begin(KB kb, OccAgent agent) {
		for (AssistedEvacTeam t : teams)
			t.addWaiting(agent);
		return new AWaitInstance() {
			private static final long serialVersionUID = 1L;

			@Override
			public IGoal getGoal() {
				return WaitForAssistanceGoal.this;
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				// While no assistant is attached, the goal stays unreached and the occupant stays
				// on all the team lists.
				if (agent.getAssistant() == null)
					return false;
				// Removal happens inside the first check that finds an assistant, so a later check
				// removes again and still returns true.
				for (AssistedEvacTeam t : teams)
					t.removeWaiting(agent);
				return true;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WaitForAssistanceGoal g && g.mode == mode && GoalUtil.setsEqual(g.teams, teams);
	}

	@Override
	public int hashCode() {
		return mode.hashCode() ^ GoalUtil.setHashCode(teams);
	}
}
