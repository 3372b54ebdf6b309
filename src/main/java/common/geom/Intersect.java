package common.geom;

import javax.vecmath.Point3d;

/** Intersection tests in the horizontal plane. */
public class Intersect {

	/**
	 * Whether a circle (center, radius; z ignored) overlaps a closed polygon given by its
	 * vertices: the center is inside, or some edge comes closer than the radius.
	 */
	public static boolean circlePoly(Point3d center, double radius, Point3d[] poly) {
		int n = poly.length;
		if (n == 0)
			return false;
		boolean inside = false;
		double r2 = radius * radius;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point3d a = poly[j], b = poly[i];
			if (((b.y > center.y) != (a.y > center.y))
					&& (center.x < (a.x - b.x) * (center.y - b.y) / (a.y - b.y) + b.x))
				inside = !inside;
			if (distSqToSeg(center, a, b) < r2)
				return true;
		}
		return inside;
	}

	static double distSqToSeg(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y;
		return ex * ex + ey * ey;
	}
}
