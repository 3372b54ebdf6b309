/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.util.Arrays;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Static 3D intersection and distance tests. */
public final class Inter3D
{
	private Inter3D() { }

	/** The point of segment a-b nearest p. */
	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p)
	{
		Vector3d ab = Util3D.vector(a, b);
		double len2 = ab.lengthSquared();
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, Util3D.vector(a, p).dot(ab) / len2));
		return Util3D.linesegPoint(a, b, t);
	}

	public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p)
	{
		return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
	}

	/** Distance squared from p to the infinite line through origin along dir. */
	public static double distSqToNearestPtOnLine(Point3d origin, Vector3d dir, Point3d p)
	{
		Vector3d op = Util3D.vector(origin, p);
		double len2 = dir.lengthSquared();
		if (len2 == 0) { return op.lengthSquared(); }
		return Math.max(0, op.lengthSquared() - op.dot(dir) * op.dot(dir) / len2);
	}

	/** The t with origin + t dir on the plane; NaN when the line is parallel to it (within eps). */
	public static double linePlaneIntersectionT(Point3d origin, Vector3d dir, Plane3d plane, double eps)
	{
		double den = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		if (Math.abs(den) <= eps) { return Double.NaN; }
		return -plane.distance(origin) / den;
	}

	/**
	 * The point where segments p1-p2 and q1-q2 meet (their closest points within distEps, both
	 * parameters within [0, 1] widened by paramEps), or null.
	 */
	public static Point3d getLineSegLineSegIntersection(Point3d p1, Point3d p2, Point3d q1, Point3d q2, double distEps, double paramEps)
	{
		Vector3d d1 = Util3D.vector(p1, p2), d2 = Util3D.vector(q1, q2), r = Util3D.vector(q1, p1);
		double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r);
		double s, t;
		if (a == 0 && e == 0) {
			s = t = 0;
		} else if (a == 0) {
			s = 0;
			t = f / e;
		} else {
			double c = d1.dot(r);
			if (e == 0) {
				t = 0;
				s = -c / a;
			} else {
				double b = d1.dot(d2), den = a * e - b * b;
				if (Math.abs(den) <= 1e-15 * a * e) {
					// parallel: test the end points of each on the other
					for (Point3d p : new Point3d[] { q1, q2 }) {
						if (distSqToNearestPtOnLineSeg(p1, p2, p) <= distEps * distEps) { return new Point3d(p); }
					}
					for (Point3d p : new Point3d[] { p1, p2 }) {
						if (distSqToNearestPtOnLineSeg(q1, q2, p) <= distEps * distEps) { return new Point3d(p); }
					}
					return null;
				}
				s = (b * f - c * e) / den;
				t = (a * f - b * c) / den;
			}
		}
		if (s < -paramEps || s > 1 + paramEps || t < -paramEps || t > 1 + paramEps) { return null; }
		Point3d ps = Util3D.linesegPoint(p1, p2, Math.max(0, Math.min(1, s)));
		Point3d qt = Util3D.linesegPoint(q1, q2, Math.max(0, Math.min(1, t)));
		return ps.distance(qt) <= distEps ? ps : null;
	}

	/** True when p lies inside or on (within eps) the planar polygon, seen along its normal. */
	public static boolean pointInPoly(double eps, Point3d p, Point3d[] poly)
	{
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly), true);
		if (plane == null) { return false; }
		PolyOps.Frame f = new PolyOps.Frame(plane);
		return PolyOps.classify(f.x(p), f.y(p), f.toLocal(Collections.singletonList(poly)), eps) >= 0;
	}

	/** True when the spheres overlap by more than eps. */
	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double eps)
	{
		return c1.distance(c2) < r1 + r2 - eps;
	}

	/**
	 * True when two coplanar convex polygons overlap by more than eps (separating axis test in
	 * their plane).
	 */
	public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double eps)
	{
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(a), true);
		if (plane == null || b.length == 0) { return false; }
		PolyOps.Frame f = new PolyOps.Frame(plane);
		double[] pa = f.toLocal(Collections.singletonList(a)).get(0), pb = f.toLocal(Collections.singletonList(b)).get(0);
		return !separated(pa, pb, eps) && !separated(pb, pa, eps);
	}

	private static boolean separated(double[] pa, double[] pb, double eps)
	{
		int n = pa.length / 2;
		for (int i = 0; i < n; ++i) {
			int j = (i + 1) % n;
			double nx = pa[2 * j + 1] - pa[2 * i + 1], ny = pa[2 * i] - pa[2 * j];
			double len = Math.hypot(nx, ny);
			if (len == 0) { continue; }
			double amin = Double.MAX_VALUE, amax = -Double.MAX_VALUE, bmin = Double.MAX_VALUE, bmax = -Double.MAX_VALUE;
			for (int k = 0; k < pa.length; k += 2) {
				double d = (pa[k] * nx + pa[k + 1] * ny) / len;
				amin = Math.min(amin, d); amax = Math.max(amax, d);
			}
			for (int k = 0; k < pb.length; k += 2) {
				double d = (pb[k] * nx + pb[k + 1] * ny) / len;
				bmin = Math.min(bmin, d); bmax = Math.max(bmax, d);
			}
			if (amax <= bmin + eps || bmax <= amin + eps) { return true; }
		}
		return false;
	}
}
