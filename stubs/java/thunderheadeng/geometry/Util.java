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
		PolyOps.Frame f = new PolyOps.Frame(plane);
		Matrix4d m = new Matrix4d();
		m.setColumn(0, f.u.x, f.u.y, f.u.z, 0);
		m.setColumn(1, f.v.x, f.v.y, f.v.z, 0);
		m.setColumn(2, f.n.x, f.n.y, f.n.z, 0);
		m.setColumn(3, f.o.x, f.o.y, f.o.z, 1);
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
