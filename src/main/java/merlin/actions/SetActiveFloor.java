/*
 * Makes the one selected floor the active floor, with undo. The command is enabled only when the
 * selection is a single floor (as isSingleExclusive reports) that is not already active. run reads
 * that floor and records the floor composite's active-floor property. It then sets the floor
 * active, all inside one undo block under the write lock.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that makes the selected floor the active one.
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.intl("Set Active Floor,-,Make the selected floor the active floor"));

	public SetActiveFloor()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		// The second test hides the command when the selected floor is already the active one.
		setEnabled(md.selection.isSingleExclusive(Floor.class) && !md.selection.isSelected(md.activeFloor()));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// The enabling rule leaves exactly one floor to take, so the first one from the
			// iterator is the selected floor.
			Floor floor = md.selection.<Floor>getSelected(Floor.class).iterator().next();
			Undo.begin(Intl.intl("Set Active Floor"));
			// The property is recorded before setActive changes it, so undo restores the previous
			// active floor.
			Undo.insertUndoEntry_propRestore(md, md.floors, FloorComposite.ACTIVE_FLOOR);
			md.floors.setActive(floor);
			Undo.end(md);
		}
	}
}
