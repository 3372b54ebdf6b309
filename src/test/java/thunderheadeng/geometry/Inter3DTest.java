/*
 * Checks Inter3D's line, plane, segment and polygon queries, the bounding box of a one-triangle
 * mesh, a ray-box test, a one-plane hull test and an RTree search. Each result is checked against
 * numbers worked out by hand.
 */
package thunderheadeng.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.objs.Mesh;

/** Intersections, bounds and searches. */
class Inter3DTest
{
	@Test
	void linePlaneAndSegmentIntersections()
	{
		// The plane (0, 0, 1, -20) is z = 20. From z = 5 along +z, the line meets it at t = 15,
		// while a direction along x never meets it and gives NaN.
		assertEquals(15.0, Inter3D.linePlaneIntersectionT(new Point3d(0, 0, 5), new Vector3d(0, 0, 1), new Plane3d(0, 0, 1, -20), 1e-6), 1e-12);
		assertTrue(Double.isNaN(Inter3D.linePlaneIntersectionT(new Point3d(), new Vector3d(1, 0, 0), new Plane3d(0, 0, 1, -20), 1e-6)));
		// The two diagonals of the square from (0,0) to (2,2) cross at (1,1). The parallel
		// segments at y = 0 and y = 1 never meet, which gives null.
		assertEquals(new Point3d(1, 1, 0), Inter3D.getLineSegLineSegIntersection(new Point3d(0, 0, 0), new Point3d(2, 2, 0),
			new Point3d(0, 2, 0), new Point3d(2, 0, 0), 1e-6, 1e-6));
		assertNull(Inter3D.getLineSegLineSegIntersection(new Point3d(0, 0, 0), new Point3d(1, 0, 0),
			new Point3d(0, 1, 0), new Point3d(1, 1, 0), 1e-6, 1e-6));
		assertTrue(Inter3D.pointInPoly(1e-6, new Point3d(1, 1, 0),
			new Point3d[] { new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(2, 2, 0), new Point3d(0, 2, 0) }));
	}

	@Test
	void meshBoundsAndSearches()
	{
		Mesh mesh = new Mesh(new Point3d[] { new Point3d(1, 2, 3), new Point3d(-1, 5, 0), new Point3d(4, 0, 1) }, new int[] { 0, 1, 2 }, (byte)2);
		AABox bounds = mesh.getBoundingBox(new AABox());
		assertEquals(new Point3d(-1, 0, 0), bounds.getMin());
		assertEquals(new Point3d(4, 5, 3), bounds.getMax());
		assertEquals(1, mesh.getNumPrims(1));
		// The ray from (-5,1,1) along +x reaches the box's minimum x of -1 after 4 units. A length
		// of 10 therefore hits the box, while 3 stops short.
		assertTrue(new RayAABoxTest(new Point3d(-5, 1, 1), new Vector3d(1, 0, 0), 10, 0).test(bounds));
		assertFalse(new RayAABoxTest(new Point3d(-5, 1, 1), new Vector3d(1, 0, 0), 3, 0).test(bounds));
		// The hull's single plane is z + 1 = 0. The box spans z from 0 to 3, so none of it lies on
		// the hull's side of that plane.
		ConvexHull below = new ConvexHull(List.of(new Plane3d(0, 0, 1, 1)));
		assertFalse(below.containsAtLeastPart(bounds));
		RTree<String> tree = new RTree<>(2, 16);
		tree.insert(bounds, "mesh");
		tree.insert(new AABox(new Point3d(10, 10, 10)), "far");
		List<String> found = new ArrayList<>();
		// The unit sphere at the origin touches the mesh bounds, whose minimum corner is (-1,0,0).
		// It is nowhere near the point box at (10,10,10), so only "mesh" is reported.
		tree.find(new BoundingSphere(new Point3d(0, 0, 0), 1), (obj, c) -> found.add(obj));
		assertEquals(List.of("mesh"), found);
	}
}
