/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Util;

/** A translation by (x, y, z). */
public class TranslateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double x, y, z;

	public TranslateXform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Matrix4d getMatrix()
	{
		return Util.translateMat(x, y, z);
	}

	@Override
	public boolean isIdentity() { return x == 0 && y == 0 && z == 0; }
}
