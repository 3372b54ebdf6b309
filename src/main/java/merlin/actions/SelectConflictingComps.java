/*
 * Finds and selects rooms whose floor outlines overlap those of the selected rooms. findConflicts
 * pairs each selected room with every room in the floors tree. Pairs are first rejected by
 * bounding box: the z ranges must lie within Z_TOL, and x and y must overlap strictly. Only then
 * are the plan areas intersected; each area is computed once per room and cached for the call. run
 * collects the conflicts under a read lock and replaces the selection with them after releasing
 * it.
 */
package merlin.actions;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Command that selects the rooms whose floors overlap those of the selected rooms (at the same
 * elevation), which the simulation cannot tell apart.
 */
public class SelectConflictingComps extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectConflictingComps(), Intl.intl("Select Conflicting Rooms,-,Select the rooms that overlap the selected rooms"));

	/** Overlaps smaller than this (in m^2 of bounding box) or further apart in z are ignored. */
	private static final double AREA_TOL = 1e-6, Z_TOL = 0.05;

	public SelectConflictingComps()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressRoom.class));
	}

	/** The plan outline of the room's floor. */
	static Area planArea(EgressRoom room)
	{
		// Horizontal plane z = 0 with normal +z, handed to GeomUtil.toArea for each face.
		Plane3d plan = new Plane3d(new Vector3d(0, 0, 1), new Point3d());
		Area area = new Area();
		for (Face face : room.getModel().getFaces())
			area.add(GeomUtil.toArea(face, plan));
		return area;
	}

	/** The rooms that overlap any of the given rooms. */
	static Set<EgressRoom> findConflicts(MerlinData md, Set<EgressRoom> rooms)
	{
		Map<EgressRoom, Area> areas = new LinkedIdentityHashMap<>();
		Set<EgressRoom> conflicts = new LinkedIdentityHashSet<>();
		for (EgressRoom room : rooms)
		{
			AABox bounds = room.getBounds();
			for (EgressRoom other : md.floors.getDeepMembers(EgressRoom.class))
			{
				AABox ob = other.getBounds();
				// Cheap box test before the area work. The z ranges may be up to Z_TOL apart: a
				// room spanning 0 to 3 m still meets one starting at 3.04 m but not one at 3.06 m.
				// Boxes that only touch in x or y are skipped.
				if (other == room || ob.getMinZ() > bounds.getMaxZ() + Z_TOL || ob.getMaxZ() < bounds.getMinZ() - Z_TOL
						|| ob.getMinX() >= bounds.getMaxX() || ob.getMaxX() <= bounds.getMinX()
						|| ob.getMinY() >= bounds.getMaxY() || ob.getMaxY() <= bounds.getMinY())
					continue;
				// The cached area is copied because intersect changes its receiver.
				Area isect = new Area(areas.computeIfAbsent(room, SelectConflictingComps::planArea));
				isect.intersect(areas.computeIfAbsent(other, SelectConflictingComps::planArea));
				Rectangle2D box = isect.getBounds2D();
				// The overlap's bounding box must exceed AREA_TOL, so a 0.001 by 0.0005 sliver
				// (5e-7) is ignored.
				if (!isect.isEmpty() && box.getWidth() * box.getHeight() > AREA_TOL)
					conflicts.add(other);
			}
		}
		// A room never conflicts with itself, but a selected room is in the result when it
		// overlaps another selected room.
		return conflicts;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<EgressRoom> conflicts;
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			conflicts = findConflicts(md, new LinkedIdentityHashSet<>(md.selection.flatten(EgressRoom.class)));
		}
		// The selection is changed only after the read lock is released.
		ClearSelection.setSelection(md, Intl.intl("Select Conflicting Rooms"), conflicts);
	}
}
