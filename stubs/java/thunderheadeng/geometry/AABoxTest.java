/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.ITest;

/** Accepts the boxes that overlap a box grown by a tolerance. */
public class AABoxTest implements ITest<AABox>
{
	private final AABox d_box;
	private final double d_eps;

	public AABoxTest(AABox box, double eps)
	{
		d_box = box;
		d_eps = eps;
	}

	@Override
	public boolean test(AABox bounds)
	{
		return d_box.overlaps(bounds, d_eps);
	}
}
