/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** The transform that changes nothing. */
public final class IdentityXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public static final IdentityXform INSTANCE = new IdentityXform();

	private IdentityXform() { }

	@Override
	public Matrix4d getMatrix()
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	@Override
	public boolean isIdentity() { return true; }

	private Object readResolve() { return INSTANCE; }
}
