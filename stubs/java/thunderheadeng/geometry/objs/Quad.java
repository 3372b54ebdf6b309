/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A four-sided flat face p1, p2, p3, p4. */
public class Quad extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public Point3d[][] loops() { return new Point3d[][] { { p1, p2, p3, p4 } }; }

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		javax.vecmath.Matrix4d m = ti.getMatrix();
		return new Quad(Util3D.xform(m, p1), Util3D.xform(m, p2), Util3D.xform(m, p3), Util3D.xform(m, p4));
	}
}
