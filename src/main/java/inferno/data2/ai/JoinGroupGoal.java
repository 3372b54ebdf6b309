package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;

/** The occupant joins a movement group (leaving the one it was in), as a member or as its leader. */
public class JoinGroupGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public final OccGroup group;
	public final boolean lead;

	public JoinGroupGoal(OccGroup group, boolean lead) {
		this.group = group;
		this.lead = lead;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		group.join(agent, lead);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JoinGroupGoal g && g.group == group && g.lead == lead;
	}

	@Override
	public int hashCode() {
		return group.hashCode() ^ Boolean.hashCode(lead);
	}
}
