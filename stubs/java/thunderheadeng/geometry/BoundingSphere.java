/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.ITest;

/** Accepts the boxes that a sphere touches. */
public class BoundingSphere implements ITest<AABox>
{
	private final Point3d d_center;
	private final double d_radius;

	public BoundingSphere(Point3d center, double radius)
	{
		d_center = center;
		d_radius = radius;
	}

	@Override
	public boolean test(AABox bounds)
	{
		if (bounds.isEmpty()) { return false; }
		Point3d min = bounds.getMin(), max = bounds.getMax();
		double dx = Math.max(0, Math.max(min.x - d_center.x, d_center.x - max.x));
		double dy = Math.max(0, Math.max(min.y - d_center.y, d_center.y - max.y));
		double dz = Math.max(0, Math.max(min.z - d_center.z, d_center.z - max.z));
		return dx * dx + dy * dy + dz * dz <= d_radius * d_radius;
	}
}
