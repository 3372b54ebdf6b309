package merlin.builders;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;

/**
 * The thin wall tool's geometry builder: the drawn polyline becomes walls (boundary edges) of the
 * rooms it crosses, and a room it divides is split into its parts, as one undoable change.
 */
public class ThinWallBuilder implements PlanarGeomBuilder.IGeomBuilder
{
	@Override
	public void build(MerlinData md, PlanarGeomBuilder builder, IGeom shape)
	{
		List<ICurve> wall = new ArrayList<>();
		for (IGeom seg : shape.explode(new ArrayList<>()))
			wall.add((ICurve)seg);
		AABoxTest near = new AABoxTest(shape.getBoundingBox(new AABox()), 1e-6);
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Add Thin Wall"));
			List<EgressRoom> walled = new ArrayList<>();
			for (EgressRoom room : new ArrayList<>(md.floors.getDeepMembers(EgressRoom.class)))
			{
				if (!room.getModificationsAllowed() || !near.test(room.getBounds()))
					continue;
				EgressRoom copy = room.clone();
				copy.addBoundary(wall, md.simParams.get(SimParams.EDGE_ERROR));
				Undo.insertUndoEntry_propRestore(md, room, EgressRoom.MODEL);
				room.setModel(copy.getModel());
				walled.add(room);
			}
			SeparateGeom.separate(md, walled);
			Undo.end(md);
		}
	}
}
