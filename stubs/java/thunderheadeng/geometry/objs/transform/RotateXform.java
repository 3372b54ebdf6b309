/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A rotation by angle (radians, right-handed) about an axis through center. */
public class RotateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final Point3d center;
	public final Vector3d axis;
	public final double angle;

	public RotateXform(Point3d center, Vector3d axis, double angle)
	{
		this.center = new Point3d(center);
		this.axis = new Vector3d(axis);
		this.angle = angle;
	}

	@Override
	public Matrix4d getMatrix()
	{
		Matrix4d r = new Matrix4d();
		r.set(new AxisAngle4d(axis, angle));
		Point3d c = new Point3d(center);
		r.transform(c);
		r.setTranslation(new Vector3d(center.x - c.x, center.y - c.y, center.z - c.z));
		return r;
	}

	@Override
	public boolean isIdentity() { return angle == 0; }
}
