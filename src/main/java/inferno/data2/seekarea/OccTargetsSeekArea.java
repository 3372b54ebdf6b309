package inferno.data2.seekarea;

import inferno.data2.OccTarget;
import inferno.data2.ai.OccTargetGoal;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.List;

/** The occupant targets a goal chose from: the occupant holds its target among them until it leaves. */
public class OccTargetsSeekArea implements ISeekArea {
	private static final long serialVersionUID = 1L;

	public final OccTargetGoal.DistancePref distPref;
	public final OccTargetGoal.PriorityPref priorityPref;
	public final List<OccTarget> targets;
	public final int index;

	public OccTargetsSeekArea(OccTargetGoal.DistancePref distPref, OccTargetGoal.PriorityPref priorityPref, List<OccTarget> targets, int index) {
		this.distPref = distPref;
		this.priorityPref = priorityPref;
		this.targets = targets;
		this.index = index;
	}

	@Override
	public void leave(KB kb, OccAgent agent) {
		kb.getOccTargets().release(agent);
	}
}
