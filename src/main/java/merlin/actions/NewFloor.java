package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.gui.NewFloorDlg;

import thunderheadeng.units.UnitDouble;

/**
 * Command that adds a floor at an elevation the user gives, optionally making it active and moving
 * the components of the floor below that lie at or above it into it.
 */
public class NewFloor extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.intl("New Floor...,-,Add a floor"), EntryPointFactory.floorIcon);

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		NewFloorDlg dlg = new NewFloorDlg(app.getActiveFrame());
		dlg.setAutoResort(true);
		if (dlg.doModal() != 1)
			return;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("New Floor"));
			addFloor(md, dlg.getFloorLoc(), dlg.setActive(), dlg.getAutoResort());
			Undo.end(md);
		}
	}

	/** Adds the floor inside the open undo block. */
	static Floor addFloor(MerlinData md, UnitDouble z, boolean setActive, boolean resort)
	{
		Floor below = FloorSortActions.findFloor(md, z.getValue(Geometry.LENGTH_UNIT));
		Floor floor = FloorSortActions.addFloor(md, z);
		if (setActive)
		{
			Undo.insertUndoEntry_propRestore(md, md.floors, FloorComposite.ACTIVE_FLOOR);
			md.floors.setActive(floor);
		}
		if (resort && below != null)
		{
			List<IEgressComp> moving = new ArrayList<>();
			for (IEgressComp comp : below.getDeepMembers(IEgressComp.class))
			{
				if (comp.getBounds().getMinZ() >= z.getValue(Geometry.LENGTH_UNIT) - 1e-4)
					moving.add(comp);
			}
			for (IEgressComp comp : moving)
				FloorSortActions.move(md, comp, floor.getWorkingGeomGroup());
		}
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(floor);
		return floor;
	}
}
