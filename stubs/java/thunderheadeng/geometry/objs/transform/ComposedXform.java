/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** Internal to this replacement: the transform first followed by then. */
public final class ComposedXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final ITransform first, then;

	public ComposedXform(ITransform first, ITransform then)
	{
		this.first = first;
		this.then = then;
	}

	@Override
	public Matrix4d getMatrix()
	{
		Matrix4d m = then.getMatrix();
		m.mul(first.getMatrix());
		return m;
	}

	@Override
	public boolean isIdentity() { return first.isIdentity() && then.isIdentity(); }
}
