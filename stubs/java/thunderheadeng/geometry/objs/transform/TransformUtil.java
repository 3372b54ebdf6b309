/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Tuple3d;

/** Transform factories. */
public final class TransformUtil
{
	private TransformUtil() { }

	public static final ITransform IDENTITY = IdentityXform.INSTANCE;

	public static ITransform translate(double x, double y, double z)
	{
		return new TranslateXform(x, y, z);
	}

	public static ITransform translate(Tuple3d v)
	{
		return translate(v.x, v.y, v.z);
	}
}
