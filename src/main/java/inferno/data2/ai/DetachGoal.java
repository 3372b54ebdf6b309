/*
 * Detaches the occupant's assistant when the goal begins, but only if the occupant's assist team
 * is one of those listed, or always when no list is given.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;

/** Lets the occupant's assistant go, if it belongs to one of the teams (null: any team). */
public class DetachGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	/**
	 * With a null list, an assistant from any team is let go.
	 */
	public static final DetachGoal DETACH_ALL = new DetachGoal(null);

	public final Collection<AssistedEvacTeam> teams;

	public DetachGoal(Collection<AssistedEvacTeam> teams) {
		this.teams = teams;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		OccAgent assistant = agent.getAssistant();
		// With no assistant nothing happens; the check uses the occupant's current assist team.
		if (assistant != null && (teams == null || teams.contains(agent.getAssistTeam())))
			agent.detachAssistant();
	}

	@Override
	public boolean equals(Object obj) {
		// A null list equals only another null list; otherwise teams compare by identity in any
		// order.
		return obj instanceof DetachGoal g && (g.teams == null ? teams == null : teams != null && GoalUtil.setsEqual(g.teams, teams));
	}

	@Override
	public int hashCode() {
		return teams == null ? 0xdeac : GoalUtil.setHashCode(teams);
	}
}
