/*
 * Exercises Model, a structure of planar faces and edges tagged with integer groups. Merging one
 * model into another imprints each onto the other, so an overlap becomes its own face belonging to
 * both groups. rect builds a rectangle in z = 0, and box builds the six faces of an axis-aligned
 * box. Deleting every face of group SUB cuts its region out of the room. Serialization must bring
 * back the same faces and the same covered area.
 */
package thunderheadeng.geometry.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;

/** The room model: imprinting merges, boolean subtraction, solids, serialization. */
class ModelTest
{
	/**
	 * Integer.MAX_VALUE is the group of the subtracted shape, distinct from the groups 0, 1, 2 and
	 * 7 that the other shapes use.
	 */
	private static final int SUB = Integer.MAX_VALUE;

	private static Model rect(int group, double x0, double y0, double x1, double y1)
	{
		Point3d[] p = { new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0) };
		Model m = new Model();
		// The four segments run around the corners in order and close back at p[0]; the assert
		// requires addFace to accept the face.
		assertTrue(m.addFace(group, new Plane3d(true, p), List.of(new LineSeg3D(p[0], p[1]), new LineSeg3D(p[1], p[2]),
			new LineSeg3D(p[2], p[3]), new LineSeg3D(p[3], p[0]))));
		return m;
	}

	private static Model box(int group, Point3d min, Point3d max)
	{
		Model m = new Model();
		for (Point3d[] f : new AABox(min, max).getFaces()) {
			assertTrue(m.addPolygonFace(group, Util3D.simplePolygonPlane(Arrays.asList(f), true), f));
		}
		return m;
	}

	@Test
	void subtractsOverlappingRectangle()
	{
		Model room = rect(0, 0, 0, 10, 10);
		room.merge(rect(SUB, 5, 5, 15, 15));
		// The two 10 by 10 squares overlap in the 5 by 5 square from (5,5) to (10,10), so there is
		// one face in both groups, with area 25.
		List<Face> overlap = List.copyOf(room.getFaces(f -> f.partOfGroup(0) && f.partOfGroup(SUB)));
		assertEquals(1, overlap.size());
		assertEquals(25.0, overlap.get(0).getArea(), 1e-9);
		// getFaces(SUB) covers both the overlap and the part of the second square outside the
		// room, so deleting them all leaves only the room's remainder.
		for (Face f : room.getFaces(SUB)) { room.deleteFace(f, true, true); }
		Face rest = room.getFaces().iterator().next();
		assertEquals(1, room.getFaces().size());
		assertEquals(75.0, rest.getArea(), 1e-9);
		// The remainder is an L of area 100 - 25 = 75, whose outline is a hexagon with six edges.
		assertEquals(6, room.getEdges().size());
		assertTrue(room.findPointInFace(rest).x < 5 || room.findPointInFace(rest).y < 5);
		// (7,7) lay inside the deleted overlap, so no face is found there.
		assertNull(room.findFace(new Point3d(7, 7, 0)));
	}

	@Test
	void adjacentRoomsShareOneEdge()
	{
		Model m = rect(1, 0, 0, 10, 10);
		m.merge(rect(2, 10, 2, 20, 8));
		// The left square's side at x = 10 (y from 0 to 10) and the right rectangle's side (y from
		// 2 to 8) overlap in one 6-unit edge, the only edge shared by two faces.
		long shared = m.getEdges().stream().filter(e -> e.faces.size() == 2).count();
		assertEquals(1, shared);
		Edge e = m.getEdges().stream().filter(x -> x.faces.size() == 2).findFirst().get();
		assertEquals(6.0, e.v1.loc.distance(e.v2.loc), 1e-9);
		assertFalse(e.faces.get(0).isInternalEdge(e));
	}

	@Test
	void crossingSolidIsImprintedOnFloorAndContainsPoints() throws Exception
	{
		Model solid = box(7, new Point3d(2, 2, -1), new Point3d(4, 4, 1));
		// A point on the box's side face at x = 2 counts as contained.
		assertTrue(solid.contains(new Point3d(3, 3, 0)));
		assertTrue(solid.contains(new Point3d(2, 3, 0)));
		assertFalse(solid.contains(new Point3d(5, 3, 0)));
		Model room = rect(0, 0, 0, 10, 10);
		room.merge(solid);
		// The box crosses z = 0, so its 2 by 2 cross-section imprints four edges in both groups
		// and splits the group-0 floor into two faces.
		assertEquals(4, room.getEdges().stream().filter(e -> e.partOfGroup(0) && e.partOfGroup(7)).count());
		assertEquals(2, room.getFaces(0).size());
		// The rectangle from (3,3) to (6,6) overlaps the box's section from (2,2) to (4,4), but
		// the one from (5,5) to (6,6) misses it.
		assertTrue(NmtSolidUtil.testIntersection(solid, rect(0, 3, 3, 6, 6), false, true).positive);
		assertEquals(NmtSolidUtil.IntersectionResult.NONE, NmtSolidUtil.testIntersection(solid, rect(0, 5, 5, 6, 6), false, true));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(room); }
		Model read = (Model)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(room.getFaces().size(), read.getFaces().size());
		// Edges left with no faces are filtered out of the read copy's count, so only edges that
		// still bound a face are compared.
		assertEquals(room.getEdges().size(), read.getEdges().stream().filter(e -> !e.faces.isEmpty()).count());
		// The two group-0 faces must still cover the whole 10 by 10 floor, 100 in all.
		assertEquals(100.0, read.getFaces(0).stream().mapToDouble(Face::getArea).sum(), 1e-9);
	}
}
