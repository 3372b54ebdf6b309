/*
 * Checks IPolygon on an L-shaped room, a 10 by 10 square without its 5 by 5 upper-right quarter.
 * It covers area, point classification, projection onto the boundary, and triangulation with and
 * without a square hole. triangleArea both measures a triangulation and asserts that every
 * triangle keeps the counterclockwise winding.
 */
package thunderheadeng.geometry.objs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.Util3D;

/** Room polygons: area, containment, projection and triangulation of concave faces with holes. */
class PolygonTest
{
	/**
	 * The corners run counterclockwise in z = 0, so the area is 100 - 25 = 75.
	 */
	private static final Point3d[] L_SHAPE = { new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(10, 5, 0),
		new Point3d(5, 5, 0), new Point3d(5, 10, 0), new Point3d(0, 10, 0) };

	private static double triangleArea(Mesh m)
	{
		double area = 0;
		for (int i = 0; i < m.indices.length; i += 3) {
			Point3d a = m.vertices[m.indices[i]], b = m.vertices[m.indices[i + 1]], c = m.vertices[m.indices[i + 2]];
			// For points in z = 0, the z of (b - a) × (c - a) is twice the signed triangle area,
			// positive when a, b and c turn counterclockwise seen from +z.
			double z = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).z;
			assertTrue(z > 0, "triangles wind counter-clockwise about the face normal");
			area += z / 2;
		}
		return area;
	}

	@Test
	void roomPolygonAreaAndContainment()
	{
		IPolygon poly = PolyUtil.newPoly(L_SHAPE);
		assertEquals(75.0, Util3D.simplePolygonArea(Arrays.asList(L_SHAPE)), 1e-9);
		assertEquals(IPolygon.Classification.INSIDE, poly.classify(new Point3d(2, 8, 0), 1e-6));
		assertEquals(IPolygon.Classification.BOUNDARY, poly.classify(new Point3d(7, 5, 0), 1e-6));
		assertFalse(poly.classify(new Point3d(8, 8, 0), 1e-6).positive);
		// (6,9,3) lies above the cut-out quarter, outside the L. It lands on the nearest boundary
		// point (5,9,0), on the inner side x = 5, at z = 0.
		assertEquals(new Point3d(5, 9, 0), poly.project(new Point3d(6, 9, 3)));
	}

	@Test
	void triangulatesConcaveFaceWithHole()
	{
		assertEquals(75.0, triangleArea(PolyUtil.newPoly(L_SHAPE).triangulate(0.0)), 1e-9);
		Point3d[] hole = { new Point3d(1, 1, 0), new Point3d(1, 3, 0), new Point3d(3, 3, 0), new Point3d(3, 1, 0) };
		IPolygon holed = PolyUtil.newPoly(new Point3d[][] { L_SHAPE, hole });
		// The 2 by 2 hole removes 4 from the 75.
		assertEquals(71.0, triangleArea(holed.triangulate(0.0)), 1e-9);
		assertFalse(holed.classify(new Point3d(2, 2, 0), 1e-6).positive);
		// A polygon with n vertices in all and h holes triangulates into n + 2h - 2 triangles,
		// here 10 + 2 - 2 = 10.
		assertEquals(10, GeomUtil.convertToTriangles(0.0, holed).size());
	}
}
