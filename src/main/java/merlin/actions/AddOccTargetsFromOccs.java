/*
 * For each selected occupant, makes an occupant target at a copy of its location point, with the
 * target's orientation set to the occupant's angle. All the targets are added to the model's
 * target group in one undoable change that selects them. Selection events keep the command enabled
 * only while an occupant is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that adds an occupant target where each selected occupant stands, facing its way.
 */
public class AddOccTargetsFromOccs extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AddOccTargetsFromOccs(), Intl.intl("Create Occupant Targets,-,Add occupant targets at the locations of the selected occupants"));

	public AddOccTargetsFromOccs()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressAgent.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			List<OccTarget> targets = new ArrayList<>();
			for (EgressAgent occ : md.selection.flatten(EgressAgent.class))
			{
				// The point is copied, so the target does not share the Point3d object the
				// occupant returned.
				OccTarget target = new OccTarget(md.occTargetsNameGen.nextName(), new Point3d(occ.getLocPoint()));
				target.set(OccTarget.ORIENT, occ.getAngle());
				targets.add(target);
			}
			Undo.begin(Intl.intl("Create Occupant Targets"));
			AddObject.add(md, md.occTargets, targets, true);
			Undo.end(md);
		}
	}
}
