/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.ITest;

/** Accepts the boxes (grown by a tolerance) that the ray begin + t dir, 0 <= t <= maxT, meets. */
public class RayAABoxTest implements ITest<AABox>
{
	private final Point3d d_begin;
	private final Vector3d d_dir;
	private final double d_maxT, d_eps;

	public RayAABoxTest(Point3d begin, Vector3d dir, double maxT, double eps)
	{
		d_begin = new Point3d(begin);
		d_dir = new Vector3d(dir);
		d_maxT = maxT;
		d_eps = eps;
	}

	@Override
	public boolean test(AABox bounds)
	{
		if (bounds.isEmpty()) { return false; }
		double[] o = new double[3], d = new double[3], min = new double[3], max = new double[3];
		d_begin.get(o);
		d_dir.get(d);
		bounds.getMin().get(min);
		bounds.getMax().get(max);
		double t0 = 0, t1 = d_maxT;
		for (int i = 0; i < 3; ++i) {
			double lo = min[i] - d_eps, hi = max[i] + d_eps;
			if (d[i] == 0) {
				if (o[i] < lo || o[i] > hi) { return false; }
				continue;
			}
			double ta = (lo - o[i]) / d[i], tb = (hi - o[i]) / d[i];
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
			if (t0 > t1) { return false; }
		}
		return true;
	}
}
