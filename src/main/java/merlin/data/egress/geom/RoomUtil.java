package merlin.data.egress.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IdentityHashSet;

/**
 * Operations on the floor models of rooms.
 */
public class RoomUtil
{
	/** Cleanup option: remove edges that bound no face. */
	public static final int CLEANUP_LOOSE_EDGES = 1;
	/** Cleanup option: turn every face up. */
	public static final int CLEANUP_ORIENT = 2;
	/** Cleanup option: mark the outline edges that are not in use as walls (group 1). */
	public static final int CLEANUP_MARK_BOUNDARY = 4;

	/**
	 * A cleaned copy of the model. The options are bits of CLEANUP_*; edges that inUseEdges
	 * accepts (where doors and ramps attach) are kept as they are.
	 */
	public static Model cleanup(Model model, int options, Predicate<Edge> inUseEdges)
	{
		return cleanup(model, options, inUseEdges, false);
	}

	/**
	 * As cleanup; forSimulation also drops the faces that have no area, which the navigation mesh
	 * cannot use.
	 */
	public static Model cleanup(Model model, int options, Predicate<Edge> inUseEdges, boolean forSimulation)
	{
		Model m = model.clone();
		if (forSimulation) {
			for (Face face : m.getFaces())
				if (face.getArea() <= 1e-12) m.deleteFace(face, true, true);
		}
		if ((options & CLEANUP_LOOSE_EDGES) != 0) {
			for (Edge edge : m.getEdges())
				if (edge.faces.isEmpty() && !inUseEdges.test(edge)) m.deleteEdge(edge, true);
		}
		if ((options & CLEANUP_ORIENT) != 0) ensureProperFaceOrient(m);
		if ((options & CLEANUP_MARK_BOUNDARY) != 0) {
			for (Edge edge : m.getEdges()) {
				if (edge.faces.size() == 1 && !edge.faces.get(0).isInternalEdge(edge) && !inUseEdges.test(edge) && !edge.partOfGroup(1))
					edge.addGroup(1);
			}
		}
		return m;
	}

	/**
	 * Turns every face of the model up (normal with a positive z), or keeps a vertical face as it
	 * is. Returns true if a face was turned.
	 */
	public static boolean ensureProperFaceOrient(Model model)
	{
		boolean changed = false;
		for (Face face : model.getFaces()) {
			Plane3d p = face.plane;
			if (p != null && p.z < -1e-12) {
				face.plane = new Plane3d(-p.x, -p.y, -p.z, -p.w);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Splits the model into its connected parts (faces joined through shared edges), largest
	 * first in the order found. A model of one part is returned alone, uncopied.
	 */
	public static List<Model> separate(Model model)
	{
		List<Set<Face>> parts = findParts(model);
		List<Model> result = new ArrayList<>();
		if (parts.size() <= 1) {
			result.add(model);
			return result;
		}
		for (int i = 0; i < parts.size(); i++) {
			Model copy = model.clone();
			List<Set<Face>> copyParts = findParts(copy);
			for (int j = 0; j < copyParts.size(); j++) {
				if (j == i) continue;
				for (Face face : copyParts.get(j))
					copy.deleteFace(face, true, true);
			}
			result.add(copy);
		}
		return result;
	}

	/** The sets of faces joined through shared edges that are not walls (group 1), in the order of the model's faces. */
	private static List<Set<Face>> findParts(Model model)
	{
		List<Set<Face>> parts = new ArrayList<>();
		Set<Face> seen = new IdentityHashSet<>();
		for (Face start : model.getFaces()) {
			if (!seen.add(start)) continue;
			Set<Face> part = new IdentityHashSet<>();
			Deque<Face> todo = new ArrayDeque<>();
			todo.add(start);
			part.add(start);
			while (!todo.isEmpty()) {
				Face face = todo.removeFirst();
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						if (eu.edge.partOfGroup(1)) continue;
						for (Face next : eu.edge.faces) {
							if (seen.add(next)) {
								part.add(next);
								todo.add(next);
							}
						}
					}
				}
			}
			parts.add(part);
		}
		return parts;
	}

	/**
	 * The walls of the room near the search region: the outline edges of its model (edges with
	 * one face, or marked as boundary) whose bounds pass the test.
	 */
	public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> test)
	{
		List<ICurve> result = new ArrayList<>();
		Model model = room.getModel();
		if (model == null) return result;
		for (Edge edge : model.getEdges()) {
			boolean outline = edge.faces.size() == 1 ? !edge.faces.get(0).isInternalEdge(edge) : edge.partOfGroup(1);
			if (!outline) continue;
			Point3d p1 = edge.v1.loc, p2 = edge.v2.loc;
			if (test.test(new AABox(p1, p2))) result.add(new LineSeg(new Point3d(p1), new Point3d(p2)));
		}
		return result;
	}
}
