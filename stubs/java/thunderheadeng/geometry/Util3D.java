/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Static vector, point and polygon operations in 3D. Results are new objects. */
public final class Util3D implements GeomConstants
{
	private Util3D() { }

	public static Point3d add(Tuple3d p, Tuple3d v)
	{
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Vector3d sub(Tuple3d a, Tuple3d b)
	{
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/** The vector from p1 to p2. */
	public static Vector3d vector(Tuple3d p1, Tuple3d p2)
	{
		return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
	}

	public static Vector3d cross(Vector3d a, Vector3d b)
	{
		Vector3d result = new Vector3d();
		result.cross(a, b);
		return result;
	}

	public static Vector3d negate(Vector3d v)
	{
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	public static Vector3d scale(Vector3d v, double s)
	{
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	/** A normalized copy of v (a zero vector stays zero). */
	public static Vector3d normalize(Vector3d v)
	{
		Vector3d result = new Vector3d(v);
		safeNormalize(result, 0.0);
		return result;
	}

	/**
	 * Normalizes v in place when its length is above tol and returns that length; otherwise v is
	 * left as it is and 0 is returned.
	 */
	public static double safeNormalize(Vector3d v, double tol)
	{
		double len = v.length();
		if (len <= tol) { return 0.0; }
		v.scale(1.0 / len);
		return len;
	}

	/** Rotates a copy of v by angle (radians, right-handed) about axis. */
	public static Vector3d rotate(Vector3d v, Vector3d axis, double angle)
	{
		Vector3d n = normalize(axis);
		if (n.lengthSquared() == 0.0) { return new Vector3d(v); }
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(n, angle));
		Vector3d result = new Vector3d(v);
		m.transform(result);
		return result;
	}

	/** The angle from v1 to v2, counter-clockwise about normal, in [0, 2 pi). */
	public static double angle(Vector3d v1, Vector3d v2, Vector3d normal)
	{
		return angle0To2PI(v1, v2, normal);
	}

	/** The angle from v1 to v2, counter-clockwise about normal, in [0, 2 pi). */
	public static double angle0To2PI(Vector3d v1, Vector3d v2, Vector3d normal)
	{
		Vector3d c = cross(v1, v2);
		double sin = c.length() * Math.signum(c.dot(normal));
		double a = Math.atan2(sin, v1.dot(v2));
		if (a < 0) { a += 2 * Math.PI; }
		return a >= 2 * Math.PI ? 0.0 : a;
	}

	public static Point3d getMidPoint(Point3d p1, Point3d p2)
	{
		return linesegPoint(p1, p2, 0.5);
	}

	/** The point at parameter t of the segment p1-p2. */
	public static Point3d linesegPoint(Point3d p1, Point3d p2, double t)
	{
		Point3d result = new Point3d();
		result.interpolate(p1, p2, t);
		return result;
	}

	/** A copy of p rounded to the given number of decimal places. */
	public static Point3d round(Point3d p, int digits)
	{
		double s = Math.pow(10, digits);
		return new Point3d(Math.round(p.x * s) / s + 0.0, Math.round(p.y * s) / s + 0.0, Math.round(p.z * s) / s + 0.0);
	}

	/** A transformed copy: points get the translation, vectors do not. */
	@SuppressWarnings("unchecked")
	public static <T extends Tuple3d> T xform(Matrix4d m, T t)
	{
		if (t instanceof Vector3d v) {
			Vector3d result = new Vector3d(v);
			m.transform(result);
			return (T)result;
		}
		Point3d result = new Point3d(t);
		m.transform(result);
		return (T)result;
	}

	/** The quaternion of a rotation by angle about the axis (x, y, z). */
	public static Quat4d toQuat(double x, double y, double z, double angle)
	{
		Quat4d q = new Quat4d();
		q.set(new AxisAngle4d(x, y, z, angle));
		return q;
	}

	/** The rotation applying q1 first and then q2. */
	public static Quat4d concatenate(Quat4d q1, Quat4d q2)
	{
		Quat4d result = new Quat4d();
		result.mul(q2, q1);
		return result;
	}

	/**
	 * The smallest rotation taking direction from onto direction to; opposite directions turn
	 * half way about axis.
	 */
	public static Quat4d shortestArc(Vector3d from, Vector3d to, Vector3d axis, double tol)
	{
		Vector3d f = normalize(from), t = normalize(to);
		Vector3d c = cross(f, t);
		double dot = f.dot(t);
		if (c.length() <= tol) {
			return dot > 0 ? new Quat4d(0, 0, 0, 1) : toQuat(axis.x, axis.y, axis.z, Math.PI);
		}
		return toQuat(c.x, c.y, c.z, Math.atan2(c.length(), dot));
	}

	/** The normal (not unit) of a polygon by Newell's method; its length is twice the area. */
	public static Vector3d newellNormal(List<? extends Tuple3d> pts)
	{
		Vector3d n = new Vector3d();
		for (int i = 0, size = pts.size(); i < size; ++i) {
			Tuple3d a = pts.get(i), b = pts.get((i + 1) % size);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** Area of a planar simple polygon. */
	public static double simplePolygonArea(List<? extends Tuple3d> pts)
	{
		return 0.5 * newellNormal(pts).length();
	}

	/**
	 * The plane of a planar simple polygon, its normal following the point order (reversed when
	 * ccw is false); null when the polygon has no area.
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean ccw)
	{
		return newellNormal(pts).length() <= 1e-12 ? null : new Plane3d(ccw, pts.toArray(new Point3d[pts.size()]));
	}

	/** The area centroid of a planar simple polygon (the vertex average when it has no area). */
	public static Point3d simplePolygonCentroid(Point3d[] pts)
	{
		Vector3d n = newellNormal(java.util.Arrays.asList(pts));
		Point3d avg = new Point3d();
		for (Point3d p : pts) { avg.add(p); }
		avg.scale(1.0 / pts.length);
		double area2 = n.length();
		if (area2 < 1e-12) { return avg; }
		n.scale(1.0 / area2);
		// sum of triangle fans about the average point, weighted by signed area
		Point3d c = new Point3d();
		double total = 0;
		for (int i = 0; i < pts.length; ++i) {
			Point3d a = pts[i], b = pts[(i + 1) % pts.length];
			double w = cross(vector(avg, a), vector(avg, b)).dot(n);
			c.x += w * (avg.x + a.x + b.x) / 3;
			c.y += w * (avg.y + a.y + b.y) / 3;
			c.z += w * (avg.z + a.z + b.z) / 3;
			total += w;
		}
		c.scale(1.0 / total);
		return c;
	}
}
