/*
 * Makes every floor visible in one undoable step under the write lock, recording the visibility
 * property only of floors that were hidden.
 */
package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/**
 * Command that makes every floor visible.
 */
public class ShowAllFloors extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(), Intl.intl("Show All Floors,-,Make every floor visible"), EntryPointFactory.floorIcon);

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Show All Floors"));
			for (Floor floor : md.floors.getMembers(Floor.class))
			{
				// Visible floors are skipped, so undo entries cover only the floors that change;
				// when every floor is already visible, the undo block records nothing.
				if (!floor.isVisible())
				{
					Undo.insertUndoEntry_propRestore(md, floor, Floor.VISIBILITY);
					floor.setVisible(true);
				}
			}
			Undo.end(md);
		}
	}
}
