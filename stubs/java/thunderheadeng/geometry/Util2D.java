/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D point helpers. */
public final class Util2D
{
	private Util2D() { }

	/** p + t * v */
	public static Point2d linePoint(Point2d p, Vector2d v, double t)
	{
		return new Point2d(p.x + v.x * t, p.y + v.y * t);
	}

	/** A copy of p rounded to the given number of decimal places. */
	public static Point2d round(Point2d p, int digits)
	{
		double s = Math.pow(10, digits);
		return new Point2d(Math.round(p.x * s) / s + 0.0, Math.round(p.y * s) / s + 0.0);
	}
}
