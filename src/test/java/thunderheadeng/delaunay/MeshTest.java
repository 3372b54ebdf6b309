/*
 * Triangulates a point set that holds corners, interior points, a point on an edge and a
 * duplicate. Its convex hull must be the four outer corners, counterclockwise from (0,0).
 */
package thunderheadeng.delaunay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

class MeshTest {

	@Test
	void convexHullOfTriangulatedPointsIsTheirOuterCorners() {
		Mesh mesh = new Mesh();
		// corners, interior points, a point on an edge and a duplicate
		double[][] pts = {{1, 2}, {0, 0}, {4, 0}, {2, 1}, {4, 3}, {2, 0}, {0, 3}, {3, 2}, {2, 1}};
		for (double[] p : pts) mesh.addPoint(p[0], p[1]);
		assertTrue(mesh.triangulateConvexHull(0));
		assertEquals(List.of(new Point2d(0, 0), new Point2d(4, 0), new Point2d(4, 3), new Point2d(0, 3)), mesh.getConvexHull());

		Mesh line = new Mesh();
		for (int i = 0; i < 4; i++) line.addPoint(i, 2 * i);
		// The points (0,0), (1,2), (2,4) and (3,6) all lie on y = 2x, so they span no triangle and
		// triangulateConvexHull returns false.
		assertFalse(line.triangulateConvexHull(0));
	}
}
