/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** A scaling by (x, y, z) about center. */
public class ScaleXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final Point3d center;
	public final double x, y, z;

	public ScaleXform(Point3d center, double x, double y, double z)
	{
		this.center = new Point3d(center);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Matrix4d getMatrix()
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = x; m.m11 = y; m.m22 = z;
		m.m03 = center.x * (1 - x); m.m13 = center.y * (1 - y); m.m23 = center.z * (1 - z);
		return m;
	}

	@Override
	public boolean isIdentity() { return x == 1 && y == 1 && z == 1; }
}
