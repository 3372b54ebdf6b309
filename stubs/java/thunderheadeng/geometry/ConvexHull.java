/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.ITest;

/**
 * The region on the inner (negative) side of all its planes. No planes: the whole space.
 */
public class ConvexHull implements ITest<AABox>
{
	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d[] planes)
	{
		d_planes = planes.clone();
	}

	public ConvexHull(List<Plane3d> planes)
	{
		d_planes = planes.toArray(new Plane3d[planes.size()]);
	}

	public Plane3d[] getPlanes()
	{
		return d_planes.clone();
	}

	/** True when the hull clips nothing. */
	public boolean acceptsAll()
	{
		return d_planes.length == 0;
	}

	/** False only when the whole box lies outside one of the planes. */
	public boolean containsAtLeastPart(AABox box)
	{
		if (box == null || box.isEmpty()) { return false; }
		Point3d min = box.getMin(), max = box.getMax();
		for (Plane3d pl : d_planes) {
			// the corner farthest against the normal
			double x = pl.x >= 0 ? min.x : max.x, y = pl.y >= 0 ? min.y : max.y, z = pl.z >= 0 ? min.z : max.z;
			if (pl.x * x + pl.y * y + pl.z * z + pl.w > 0) { return false; }
		}
		return true;
	}

	/** A search test: the boxes that the hull contains at least in part. */
	@Override
	public boolean test(AABox bounds)
	{
		return containsAtLeastPart(bounds);
	}
}
