package common.geom;

import inferno.data2.Mesh;

import javax.vecmath.Point3d;

/** Intersection tests in the horizontal plane. */
public class Intersect {

	/**
	 * Whether a circle (center, radius; z ignored) overlaps a closed polygon given by its
	 * vertices: the center is inside, or some edge comes closer than the radius.
	 */
	public static boolean circlePoly(Point3d center, double radius, Point3d[] poly) {
		int n = poly.length;
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point3d a = poly[j], b = poly[i];
			if (((b.y > center.y) != (a.y > center.y))
					&& (center.x < (a.x - b.x) * (center.y - b.y) / (a.y - b.y) + b.x))
				inside = !inside;
			if (Mesh.dist2D(center, a, b) < radius)
				return true;
		}
		return inside;
	}
}
