/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A triangle p1, p2, p3 (counter-clockwise about its normal). */
public class Triangle extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3)
	{
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	public Point3d getPoint(int m)
	{
		return m == 0 ? p1 : m == 1 ? p2 : p3;
	}

	@Override
	public Point3d[][] loops() { return new Point3d[][] { { p1, p2, p3 } }; }

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		javax.vecmath.Matrix4d m = ti.getMatrix();
		return new Triangle(Util3D.xform(m, p1), Util3D.xform(m, p2), Util3D.xform(m, p3));
	}
}
