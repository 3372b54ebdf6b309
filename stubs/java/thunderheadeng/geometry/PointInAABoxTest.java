/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.ITest;

/** Accepts the boxes that hold a point (within a tolerance). */
public class PointInAABoxTest implements ITest<AABox>
{
	private final Point3d d_p;
	private final double d_eps;

	public PointInAABoxTest(Point3d p, double eps)
	{
		d_p = p;
		d_eps = eps;
	}

	@Override
	public boolean test(AABox bounds)
	{
		return bounds.contains(d_p, d_eps);
	}
}
