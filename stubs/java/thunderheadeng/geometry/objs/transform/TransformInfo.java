/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** A transform with its matrix. */
public class TransformInfo
{
	public final ITransform xform;
	private final Matrix4d d_matrix;

	public TransformInfo(ITransform xform)
	{
		this.xform = xform;
		d_matrix = xform.getMatrix();
	}

	/** The matrix (a copy, free to change). */
	public Matrix4d getMatrix()
	{
		return new Matrix4d(d_matrix);
	}

	public boolean isIdentity()
	{
		return xform.isIdentity();
	}
}
