/*
 * Moves each selected occupant to a random free spot of its own room, searching the room's whole
 * bounds, as one undo step. Occupants that get no spot keep their place and are counted in the
 * returned total.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that moves each selected occupant to a random free spot of the room it is in.
 */
public class RandomizeOccPositions extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new RandomizeOccPositions(), Intl.intl("Randomize Positions,-,Move the selected occupants to random spots of their rooms"));

	public RandomizeOccPositions()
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
		// A freshly seeded Random means each run gives different positions.
		randomize(md, md.selection.flatten(EgressAgent.class), new Random(MerlinUtil.newSeed()));
	}

	/** Returns the number of occupants that could not be moved (no free spot in their room). */
	static int randomize(MerlinData md, Collection<EgressAgent> occs, Random random)
	{
		int failed = 0;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Randomize Positions"));
			// Topology is brought up to date before any occupant is placed.
			md.updateTopology();
			// Occupants are moved in turn, and each new location is set before the next search.
			for (EgressAgent occ : occs)
			{
				// An occupant with no room gets null and counts as failed. The predicate stops the
				// occupant's own current spot from blocking it.
				OccLocation loc = (occ.getRoom() == null) ? null : OccGenerator.findFreeLocation(md, occ.getRoom(), occ.getRoom().getBounds(), occ.getProfile(),
						occ.getProfileSeed(), occ.getAngle().getValue(Geometry.ANGLE_UNIT), random, other -> other == occ);
				if (loc == null)
				{
					failed++;
					continue;
				}
				// Only the location property is recorded for undo, and only for occupants that
				// actually move.
				Undo.insertUndoEntry_propRestore(md, occ, EgressAgent.LOC);
				occ.setLocation(loc);
			}
			Undo.end(md);
		}
		return failed;
	}
}
