/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

/** java.awt shape helpers. */
public final class ShapeUtil
{
	private ShapeUtil() { }

	/** A circle of the given radius about the origin. */
	public static Ellipse2D.Double newCircle(double radius)
	{
		return new Ellipse2D.Double(-radius, -radius, 2 * radius, 2 * radius);
	}

	/** An arc of a circle about (cx, cy), angles in radians counter-clockwise from +x. */
	public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double startAngle, double extent, boolean open)
	{
		// java.awt angles are in degrees and measured with y up
		return new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius, -Math.toDegrees(startAngle),
			-Math.toDegrees(extent), open ? Arc2D.OPEN : Arc2D.CHORD);
	}

	/** Appends the curves (in order, each end meeting the next start) as one closed sub-path. */
	public static void appendAsSubPath(Path2D.Double path, List<IParametric2D> curves)
	{
		boolean first = true;
		for (IParametric2D c : curves) {
			Point2d p0 = c.get(0.0);
			if (first) { path.moveTo(p0.x, p0.y); first = false; }
			if (c instanceof LineSeg2D ls) {
				path.lineTo(ls.p2.x, ls.p2.y);
			} else {
				for (int i = 1; i <= 16; ++i) {
					Point2d p = c.get(i / 16.0);
					path.lineTo(p.x, p.y);
				}
			}
		}
		if (!first) { path.closePath(); }
	}
}
