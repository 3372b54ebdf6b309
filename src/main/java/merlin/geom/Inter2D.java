package merlin.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.IParametric2D;

/**
 * Planar intersection helpers working in the xy plane.
 */
public class Inter2D
{
	/**
	 * Number of pieces each boundary curve is split into when it is intersected.
	 */
	private static final int CURVE_SAMPLES = 16;

	/**
	 * The counter-clockwise angle, in radians from 0 to 2 pi, from the direction center->ref to
	 * the direction center->p, measured in the xy plane.
	 */
	public static double getAngle(Point3d center, Point3d ref, Point3d p)
	{
		double a = Math.atan2(p.y - center.y, p.x - center.x) - Math.atan2(ref.y - center.y, ref.x - center.x);
		a %= 2 * Math.PI;
		return a < 0 ? a + 2 * Math.PI : a;
	}

	/**
	 * Clips the infinite line start + t * dir to the inside of a closed polygon given as its
	 * boundary curves (each parameterized from 0 to 1). Returns the inside intervals [t0, t1] in
	 * increasing order of t; boundary crossings closer than tol merge.
	 */
	public static Iterable<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d start, Vector2d dir, double tol)
	{
		List<Double> ts = new ArrayList<>();
		for (IParametric2D curve : poly)
		{
			Point2d a = curve.get(0.0);
			for (int m = 1; m <= CURVE_SAMPLES; ++m)
			{
				Point2d b = curve.get(m / (double)CURVE_SAMPLES);
				double sa = side(start, dir, a);
				double sb = side(start, dir, b);
				// Half-open rule: a vertex lying on the line is counted for one of its two
				// segments only.
				if ((sa > 0) != (sb > 0))
				{
					double f = sa / (sa - sb);
					Point2d isect = new Point2d(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y));
					ts.add(((isect.x - start.x) * dir.x + (isect.y - start.y) * dir.y) / dir.lengthSquared());
				}
				a = b;
			}
		}
		Collections.sort(ts);
		List<double[]> result = new ArrayList<>();
		for (int m = 0; m + 1 < ts.size(); m += 2)
		{
			double t0 = ts.get(m), t1 = ts.get(m + 1);
			if (!result.isEmpty() && t0 - result.get(result.size() - 1)[1] <= tol)
				result.get(result.size() - 1)[1] = t1;
			else
				result.add(new double[]{t0, t1});
		}
		return result;
	}

	private static double side(Point2d start, Vector2d dir, Point2d p)
	{
		return dir.x * (p.y - start.y) - dir.y * (p.x - start.x);
	}
}
