/*
 * Makes the single selected occupant the leader of its movement group. The command is enabled only
 * when one occupant is selected and that occupant belongs to a movement group. run records the
 * group's leader and requires-leader properties, then sets both. A single undo block covers the
 * change.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that makes the selected occupant the leader of its movement group, which then follows
 * it.
 */
public class SetGroupLeaderAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SetGroupLeaderAction(), Intl.intl("Set as Group Leader,-,Make the selected occupant the leader of its movement group"));

	public SetGroupLeaderAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		// && short-circuits, so iterator().next() and getMovementGroup() run only once a single
		// occupant is known to be selected.
		setEnabled(md.selection.isSingleExclusive(EgressAgent.class)
				&& md.selection.getSelected(EgressAgent.class).iterator().next().getMovementGroup() != null);
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			EgressAgent leader = md.selection.getSelected(EgressAgent.class).iterator().next();
			// The group is non-null here because update enables the command only when a movement
			// group exists.
			OccGroupObj group = leader.getMovementGroup();
			Undo.begin(Intl.intl("Set Group Leader"));
			// Both properties are recorded before either is set, inside one begin/end pair, so one
			// undo restores the old leader and the old flag together.
			Undo.insertUndoEntry_propRestore(md, group, OccGroupObj.PROP_GROUP_LEADER);
			Undo.insertUndoEntry_propRestore(md, group, OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
			group.set(OccGroupObj.PROP_GROUP_LEADER, leader);
			// The requires-leader flag is switched on with the leader, so choosing a leader also
			// turns that requirement on.
			group.set(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
			Undo.end(md);
		}
	}
}
