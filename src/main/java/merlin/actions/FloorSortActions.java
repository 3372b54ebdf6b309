package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitDouble;

/**
 * Sorting of egress components into the floors they lie on, following the model's floor sort
 * options.
 */
public class FloorSortActions
{
	private static final double TOL = 1e-4;

	/**
	 * The group a new or moved component belongs in: the working group of the floor it lies on (the
	 * highest floor at or below its bottom), or of the active floor when sorting is off. With floor
	 * creation on, a component at least the minimum floor distance above every floor below it gets
	 * a new floor at its elevation. Call inside an undo block.
	 */
	public static Composite<?> chooseGroup(MerlinData md, IEgressComp comp)
	{
		if (!md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
			return md.activeFloor().getWorkingGeomGroup();
		double z = comp.getBounds().getMinZ();
		Floor floor = findFloor(md, z);
		double minDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
		boolean onNoFloor = (floor == null) || (z - floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) >= minDist - TOL);
		if (onNoFloor && md.floorSortOptions.get(FloorSort.AUTO_CREATE_FLOOR))
			floor = addFloor(md, new UnitDouble(z, Geometry.LENGTH_UNIT));
		else if (floor == null)
			floor = md.floors.getMembers(Floor.class).iterator().next();
		// The active floor's components go into its chosen working group, others into the floor.
		return (floor == md.activeFloor()) ? floor.getWorkingGeomGroup() : floor;
	}

	/** The highest floor at or below the elevation, or null. */
	static Floor findFloor(MerlinData md, double z)
	{
		return md.floors.getSurroundingFloors(new UnitDouble(z, Geometry.LENGTH_UNIT), TOL)[0];
	}

	/** Adds a floor at the elevation, keeping the floors in order of elevation. */
	static Floor addFloor(MerlinData md, UnitDouble z)
	{
		Floor floor = new Floor(z);
		int ix = 0;
		for (Floor f : md.floors.getMembers(Floor.class))
		{
			if (f.getWorkingZ().compareTo(z) < 0)
				ix++;
		}
		AddObject.add(md, md.floors, ix, floor);
		return floor;
	}

	/**
	 * Moves each component into the group chosen for it, unless it already lies inside that floor.
	 * Returns the components moved. Call inside an undo block.
	 */
	static List<IEgressComp> sortIntoFloors(MerlinData md, Collection<? extends IEgressComp> comps)
	{
		List<IEgressComp> moved = new ArrayList<>();
		for (IEgressComp comp : comps)
		{
			// Components outside the floors (e.g. elevator levels) stay where they are.
			if (md.hierarchy.getAncestor(comp, Floor.class) == null)
				continue;
			Composite<?> group = chooseGroup(md, comp);
			Floor target = (group instanceof Floor f) ? f : md.hierarchy.getAncestor(group, Floor.class);
			if (md.hierarchy.getAncestor(comp, Floor.class) == target)
				continue;
			move(md, comp, group);
			moved.add(comp);
		}
		return moved;
	}

	/** Moves the object from its group to another, with undo. */
	static void move(MerlinData md, IMerlinObj obj, Composite<?> to)
	{
		Object from = md.hierarchy.getParent(obj);
		if (from instanceof Composite<?> group)
		{
			Undo.insertEntry(md, new Undo.InsertOp(group, obj, group.indexOf(obj)));
			group.remove(obj);
		}
		Undo.insertUndoEntry_delete(to, obj);
		to.add(obj);
	}
}
