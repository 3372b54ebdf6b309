/*
 * Snaps the corners of the selected rooms onto the boundary edges of rooms earlier in the
 * selection order, as one undo step. closeGaps walks the rooms in order and keeps a growing list
 * of wall segments. For each room, snap rebuilds the model with every corner moved to the nearest
 * point on a segment within the tolerance, using nearest for the projection. The first room is
 * never changed, because no walls exist yet when it is reached.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that closes small gaps (and removes small overlaps) between the selected rooms: the
 * corners of each room that lie within the given distance of a wall of a room before it in the
 * selection are moved onto that wall.
 */
public class CloseGapsAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(), Intl.intl("Close Gaps...,-,Close small gaps between the selected rooms"));

	public CloseGapsAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		// At least two rooms are needed, since the first room only supplies walls.
		setEnabled(MerlinApp.getAppData().selection.flatten(EgressRoom.class).size() > 1);
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		MerlinUDF tolFld = new MerlinUDF(0);
		// The default tolerance is 0.1 in the geometry length unit.
		tolFld.setValue(new UnitDouble(0.1, Geometry.LENGTH_UNIT));
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), new Object[] { Intl.intl("Largest gap to close:"), tolFld },
				Intl.intl("Close Gaps"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option == JOptionPane.OK_OPTION)
			closeGaps(md, new ArrayList<>(md.selection.flatten(EgressRoom.class)), ((UnitDouble)tolFld.getValue()).getValue(Geometry.LENGTH_UNIT));
	}

	/** Snaps the rooms, in order, onto the walls of the rooms before them, with undo; returns the rooms changed. */
	static List<EgressRoom> closeGaps(MerlinData md, List<EgressRoom> rooms, double tol)
	{
		List<EgressRoom> changed = new ArrayList<>();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Close Gaps"));
			List<LineSeg3D> walls = new ArrayList<>();
			for (EgressRoom room : rooms)
			{
				// snap sees only the walls of earlier rooms, so the selection order decides which
				// room moves.
				Model snapped = snap(room.getModel(), walls, tol);
				if (snapped != null)
				{
					Undo.insertUndoEntry_propRestore(md, room, EgressRoom.MODEL);
					room.setModel(snapped);
					changed.add(room);
				}
				// Walls are read from the model after any change, so later rooms snap to corners
				// that have already moved.
				for (Edge edge : room.getModel().getEdges())
				{
					// An edge used by just one face lies on the room's boundary; edges shared by
					// two faces are interior and are skipped.
					if (edge.faces.size() == 1)
						walls.add(new LineSeg3D(edge.v1.loc, edge.v2.loc));
				}
			}
			// This runs only on the rooms that changed, once all the moves are done, inside the
			// same undo entry.
			EgressRoom.cleanup(md, changed);
			Undo.end(md);
		}
		return changed;
	}

	/** The model with its corners moved onto the nearest wall within tol, or null if none moves. */
	private static Model snap(Model model, List<LineSeg3D> walls, double tol)
	{
		Model result = new Model();
		boolean moved = false;
		for (Face face : model.getFaces())
		{
			Point3d[][] loops = new Point3d[face.edgeLoops.size()][];
			for (int l = 0; l < loops.length; l++)
			{
				FaceLoop loop = face.edgeLoops.get(l);
				loops[l] = new Point3d[loop.edges.size()];
				for (int i = 0; i < loops[l].length; i++)
				{
					EdgeUse eu = loop.edges.get(i);
					Point3d p = new Point3d(eu.v1().loc);
					Point3d best = null;
					// Starting at tol and testing with <= keeps only walls within tol, inclusive;
					// when two walls are equally near, the later one wins.
					double bestDist = tol;
					for (LineSeg3D wall : walls)
					{
						Point3d q = nearest(wall, p);
						double d = q.distance(p);
						if (d <= bestDist)
						{
							bestDist = d;
							best = q;
						}
					}
					// A corner already on a wall, within 1e-9, does not count as moved, so a room
					// that is already aligned yields null and records no undo step.
					if (best != null && bestDist > 1e-9)
					{
						p = best;
						moved = true;
					}
					loops[l][i] = p;
				}
			}
			// The original plane and groups of each face are reused with the new corners.
			result.addPolygonFace(face.plane, loops, face.groups, List.of(), List.of());
		}
		return moved ? result : null;
	}

	private static Point3d nearest(LineSeg3D seg, Point3d p)
	{
		double dx = seg.p2.x - seg.p1.x, dy = seg.p2.y - seg.p1.y, dz = seg.p2.z - seg.p1.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		// t is the projection parameter along the segment, and a zero-length segment gives t = 0,
		// which returns p1. For example, the segment (0,0,0)-(2,0,0) and p = (1,1,0) give t = 0.5
		// and the point (1,0,0).
		double t = len2 == 0 ? 0 : ((p.x - seg.p1.x) * dx + (p.y - seg.p1.y) * dy + (p.z - seg.p1.z) * dz) / len2;
		// Clamping t to [0,1] keeps the result on the segment: p = (3,1,0) gives t = 1.5, which is
		// clamped to 1 and gives the point (2,0,0).
		t = Math.max(0, Math.min(1, t));
		return new Point3d(seg.p1.x + t * dx, seg.p1.y + t * dy, seg.p1.z + t * dz);
	}
}
