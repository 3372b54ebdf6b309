/*
 * For each selected room, finds the other rooms whose bounding boxes come within a tolerance of
 * its own and that none of its doors connects to yet. Each stretch of wall the two rooms share
 * becomes a new door. Shared walls come from linear outline edges: each wall of the first room is
 * taken as a line, and walls of the other lying on that line are clipped to its span. All doors
 * are added and selected as one undoable change. The command is enabled only while rooms are
 * selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Command that adds a door along each wall the selected rooms share with a neighboring room they
 * are not yet joined to by a door.
 */
public class AddDoorsForRoomEdges extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AddDoorsForRoomEdges(), Intl.intl("Add Doors on Shared Walls,-,Add doors where the selected rooms touch neighboring rooms"));

	/** Distance within which walls count as shared, and the shortest door made. */
	private static final double TOL = 1e-4, MIN_DOOR = 0.1;

	public AddDoorsForRoomEdges()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressRoom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The flattened selection is copied into a list before the model is locked and changed.
		addDoors(md, new ArrayList<>(md.selection.flatten(EgressRoom.class)));
	}

	/** Adds and selects the doors, as one undoable change. */
	static List<EgressDoor> addDoors(MerlinData md, List<EgressRoom> rooms)
	{
		List<EgressDoor> doors = new ArrayList<>();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// Topology is brought up to date before any room's bounds, edges or doors are read.
			md.updateTopology();
			// A room joins the done set, compared by identity, before its neighbors are scanned.
			// This means it is never paired with itself, and each pair of selected rooms is
			// examined only once.
			Set<EgressRoom> done = new LinkedIdentityHashSet<>();
			for (EgressRoom room : rooms)
			{
				done.add(room);
				AABox rb = room.getBounds();
				for (EgressRoom other : md.floors.getDeepMembers(EgressRoom.class))
				{
					AABox ob = other.getBounds();
					// Rejects rooms whose boxes are separated on any axis by more than TOL. For
					// example, a maxX of 5 against a minX of 5.00005 still passes, while a gap of
					// 0.001 does not.
					if (done.contains(other) || isJoined(room, other) || ob.getMinX() > rb.getMaxX() + TOL || ob.getMaxX() < rb.getMinX() - TOL
							|| ob.getMinY() > rb.getMaxY() + TOL || ob.getMaxY() < rb.getMinY() - TOL || ob.getMinZ() > rb.getMaxZ() + TOL
							|| ob.getMaxZ() < rb.getMinZ() - TOL)
						continue;
					// Two rooms that share several wall stretches get one door for each stretch.
					for (LineSeg3D seg : sharedWalls(room, other))
						doors.add(new EgressDoor(md.doorNameGen.nextName(), new EgressDoor.DoorGeom(seg.p1, seg.p2)));
				}
			}
			Undo.begin(Intl.intl("Add Doors"));
			// The selection before the change is recorded for undo before the doors are added.
			Undo.insertUndoEntry_restoreSelection(md);
			NewCompUtil.addEgressComps(md, true, doors);
			Undo.end(md);
		}
		return doors;
	}

	private static boolean isJoined(EgressRoom a, EgressRoom b)
	{
		// Only the doors of a are searched; b counts as joined when any of them lists b, by
		// identity, among its connections.
		for (IEgressConnector door : a.getDoors())
		{
			for (Object room : door.getConnections())
			{
				if (room == b)
					return true;
			}
		}
		return false;
	}

	/** The wall edges of a room: linear edges on its outline. */
	private static List<LineSeg3D> walls(EgressRoom room)
	{
		List<LineSeg3D> walls = new ArrayList<>();
		for (Edge edge : room.getModel().getEdges())
		{
			// A wall is a linear edge that borders exactly one face and is not internal to it.
			// Curved edges and edges shared by two faces are left out.
			if (edge.curve.isLinear() && edge.faces.size() == 1 && !edge.faces.get(0).isInternalEdge(edge))
				walls.add(new LineSeg3D(edge.v1.loc, edge.v2.loc));
		}
		return walls;
	}

	/** The parts, at least the shortest door long, where walls of the two rooms lie on each other. */
	static List<LineSeg3D> sharedWalls(EgressRoom a, EgressRoom b)
	{
		List<LineSeg3D> shared = new ArrayList<>();
		List<LineSeg3D> bWalls = walls(b);
		for (LineSeg3D wa : walls(a))
		{
			Vector3d dir = new Vector3d();
			dir.sub(wa.p2, wa.p1);
			double len = dir.length();
			// A wall shorter than MIN_DOOR cannot hold a long enough shared part.
			if (len < MIN_DOOR)
				continue;
			// Dividing by the length makes dir a unit vector, so along returns distances measured
			// along the wall.
			dir.scale(1.0 / len);
			for (LineSeg3D wb : bWalls)
			{
				// Both ends of the other room's wall must lie within TOL of this wall's infinite
				// line.
				if (distToLine(wb.p1, wa.p1, dir) > TOL || distToLine(wb.p2, wa.p1, dir) > TOL)
					continue;
				double t1 = along(wb.p1, wa.p1, dir), t2 = along(wb.p2, wa.p1, dir);
				// The other wall is projected onto this one and clipped to [0, len]. For example,
				// with len 4 and projections 6 and 3, lo is 3 and hi is 4. The overlap of 1 is at
				// least MIN_DOOR, so a door runs from 3 to 4 along this wall.
				double lo = Math.max(0, Math.min(t1, t2)), hi = Math.min(len, Math.max(t1, t2));
				if (hi - lo < MIN_DOOR)
					continue;
				Point3d p1 = new Point3d(wa.p1), p2 = new Point3d(wa.p1);
				p1.scaleAdd(lo, dir, wa.p1);
				p2.scaleAdd(hi, dir, wa.p1);
				shared.add(new LineSeg3D(p1, p2));
			}
		}
		return shared;
	}

	private static double along(Point3d p, Point3d origin, Vector3d dir)
	{
		// The dot product of p minus origin with the unit direction: the signed distance of p's
		// projection from origin.
		return (p.x - origin.x) * dir.x + (p.y - origin.y) * dir.y + (p.z - origin.z) * dir.z;
	}

	private static double distToLine(Point3d p, Point3d origin, Vector3d dir)
	{
		Point3d foot = new Point3d();
		// The foot is p's projection on the line, and its distance from p is the perpendicular
		// distance.
		foot.scaleAdd(along(p, origin, dir), dir, origin);
		return foot.distance(p);
	}
}
