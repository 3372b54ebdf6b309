package merlin.actions;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that sets the priority of the selected occupant targets to their distance from a point
 * the user clicks, so that the simulation offers the nearest targets first (lower values first).
 */
public class PrioritizeOccTargetOnDist extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new PrioritizeOccTargetOnDist(), Intl.intl("Prioritize by Distance...,-,Set the priority of the selected occupant targets by their distance from a picked point"));

	public PrioritizeOccTargetOnDist()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(OccTarget.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		List<OccTarget> targets = List.copyOf(md.selection.flatten(OccTarget.class));
		OrientOnAction.atPickedPoint(app, Intl.intl("Prioritize by Distance"), (data, p) -> prioritize(data, targets, p));
	}

	/** Sets each target's priority to its distance from the point, with undo. */
	static void prioritize(MerlinData md, Collection<OccTarget> targets, Point3d from)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Prioritize by Distance"));
			Undo.insertUndoEntry_propRestore(md, targets, OccTarget.PRIORITY);
			for (OccTarget target : targets)
				target.set(OccTarget.PRIORITY, target.getLocation().distance(from));
			Undo.end(md);
		}
	}
}
