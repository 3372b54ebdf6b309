/*
 * Turns each selected occupant to a random heading. For each occupant, up to MAX_TRIES random
 * angles are drawn, and the first one that isValidOrient accepts is recorded for undo and applied.
 * An occupant that accepts none of its draws keeps its orientation. The whole pass runs under the
 * write lock as one undo step.
 */
package merlin.actions;

import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that turns each selected occupant to a random direction (one it fits in).
 */
public class RandomizeOrientAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new RandomizeOrientAction(), Intl.intl("Randomize Orientation,-,Turn the selected occupants to random directions"));

	/**
	 * Bound on draws per occupant, so an occupant that fits no direction cannot loop forever.
	 */
	private static final int MAX_TRIES = 20;

	public RandomizeOrientAction()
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
		Random random = new Random(MerlinUtil.newSeed());
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Randomize Orientation"));
			for (EgressAgent occ : md.selection.flatten(EgressAgent.class))
			{
				for (int i = 0; i < MAX_TRIES; i++)
				{
					// nextDouble lies in [0, 1), so the angle spans [-pi, pi); for example, a draw
					// of 0.75 gives 0.5 * pi.
					UnitDouble angle = new UnitDouble((random.nextDouble() * 2.0 - 1.0) * Math.PI, Geometry.ANGLE_UNIT);
					if (occ.isValidOrient(angle))
					{
						// The restore entry is written before setOrient so undo gets the old
						// orientation, and only occupants that were actually turned get one.
						Undo.insertUndoEntry_restore(md, occ);
						occ.setOrient(angle);
						break;
					}
				}
			}
			Undo.end(md);
		}
	}
}
