package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/**
 * Sets the group of a floor that new components of the floor are added to.
 */
public class SetWorkingGroup
{
	/** Records undo, inside the caller's undo block; null makes the floor its own working group. */
	public static void setWorkingGroup(MerlinData md, Floor floor, GeomComposite<IMerlinObj> group)
	{
		if (floor == null || floor.getWorkingGeomGroup() == (group == null ? floor : group))
			return;
		Undo.insertUndoEntry_propRestore(md, floor, Floor.WORKING_GROUP);
		floor.setWorkingGeomGroup(group);
	}
}
