/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Plane3d;

/** A reflection in a plane (whose normal is a unit vector). */
public class MirrorXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final Plane3d plane;

	public MirrorXform(Plane3d plane)
	{
		this.plane = plane;
	}

	@Override
	public Matrix4d getMatrix()
	{
		double a = plane.x, b = plane.y, c = plane.z, d = plane.w;
		return new Matrix4d(1 - 2 * a * a, -2 * a * b, -2 * a * c, -2 * a * d,
			-2 * a * b, 1 - 2 * b * b, -2 * b * c, -2 * b * d,
			-2 * a * c, -2 * b * c, 1 - 2 * c * c, -2 * c * d,
			0, 0, 0, 1);
	}

	@Override
	public boolean isIdentity() { return false; }
}
