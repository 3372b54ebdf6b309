/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A plane x*px + y*py + z*pz + w = 0 with (x, y, z) its unit normal. The normal side is the
 * outside of a convex hull.
 */
public class Plane3d extends Vector4d
{
	private static final long serialVersionUID = 1L;

	public Plane3d(double a, double b, double c, double d)
	{
		super(a, b, c, d);
	}

	/** The plane through p with the given normal (normalized here). */
	public Plane3d(Vector3d normal, Point3d p)
	{
		Vector3d n = Util3D.normalize(normal);
		set(n.x, n.y, n.z, -(n.x * p.x + n.y * p.y + n.z * p.z));
	}

	/**
	 * The plane of a planar polygon, its normal following the point order by the right-hand
	 * rule (reversed when ccw is false).
	 */
	public Plane3d(boolean ccw, Point3d... pts)
	{
		Vector3d n = Util3D.newellNormal(Arrays.asList(pts));
		Util3D.safeNormalize(n, 0.0);
		if (!ccw) { n.negate(); }
		Point3d c = new Point3d();
		for (Point3d p : pts) { c.add(p); }
		c.scale(1.0 / Math.max(1, pts.length));
		set(n.x, n.y, n.z, -(n.x * c.x + n.y * c.y + n.z * c.z));
	}

	public Vector3d normal()
	{
		return new Vector3d(x, y, z);
	}

	/** Signed distance of p from the plane (positive on the normal side). */
	public double distance(Tuple3d p)
	{
		return x * p.x + y * p.y + z * p.z + w;
	}
}
