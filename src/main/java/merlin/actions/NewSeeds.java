/*
 * Gives each selected occupant new profile and orientation seeds as one undo step. The command is
 * enabled only while the selection holds at least one occupant, including occupants inside
 * selected groups.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that gives the selected occupants new random seeds, so that the values drawn from their
 * profiles' distributions (speed, size, orientation) are drawn again.
 */
public class NewSeeds extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new NewSeeds(), Intl.intl("New Random Seeds,-,Draw new random profile values for the selected occupants"));

	public NewSeeds()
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
			Undo.begin(Intl.intl("New Random Seeds"));
			// flatten brings in the occupants inside any selected groups as well as the occupants
			// selected directly.
			for (EgressAgent occ : md.selection.flatten(EgressAgent.class))
			{
				// The restore entry is taken before either seed changes, so undo brings back both
				// old seeds.
				Undo.insertUndoEntry_restore(md, occ);
				occ.setProfileSeed(MerlinUtil.newSeed());
				occ.setOrientSeed(MerlinUtil.newSeed());
			}
			Undo.end(md);
		}
	}
}
