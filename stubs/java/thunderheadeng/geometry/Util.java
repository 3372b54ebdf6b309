/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Transform helpers. */
public final class Util
{
	private Util() { }

	public static Matrix4d translateMat(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	public static Matrix4d translateMat(Tuple3d t)
	{
		return translateMat(t.x, t.y, t.z);
	}

	/**
	 * The transform from the local frame of a plane (its x-y plane, z along the normal, origin at
	 * the plane's point nearest the world origin) to world coordinates. A horizontal plane keeps
	 * the world x axis; other planes take x horizontal.
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane)
	{
		Vector3d n = Util3D.normalize(plane.normal());
		Vector3d u = Math.abs(n.z) > 0.999999 ? new Vector3d(1, 0, 0) : Util3D.normalize(Util3D.cross(GeomConstants.VEC3D_ZPOS, n));
		Vector3d v = Util3D.cross(n, u);
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setColumn(0, u.x, u.y, u.z, 0);
		m.setColumn(1, v.x, v.y, v.z, 0);
		m.setColumn(2, n.x, n.y, n.z, 0);
		m.setColumn(3, -plane.w * n.x, -plane.w * n.y, -plane.w * n.z, 1);
		return m;
	}

	/** The inverse of {@link #getLocalToWorldXform(Plane3d)}. */
	public static Matrix4d getWorldToLocalXform(Plane3d plane)
	{
		Matrix4d m = getLocalToWorldXform(plane);
		m.invert();
		return m;
	}

	public static double inchesToMeters(double inches)
	{
		return inches * 0.0254;
	}
}
