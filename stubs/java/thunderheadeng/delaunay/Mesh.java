/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Points in the plane and their convex hull, which a Delaunay triangulation of them covers. The
 * project reads only whether the points span a triangle and the hull, so only the hull is built.
 */
public class Mesh
{
	private final List<Point2d> d_points = new ArrayList<>();
	private final List<Point2d> d_hull = new ArrayList<>();

	public void addPoint(double x, double y)
	{
		d_points.add(new Point2d(x, y));
	}

	/**
	 * Builds the convex hull of the points added so far.
	 * @param options no options are defined: 0
	 * @return false when no triangle can be made (fewer than three distinct points, or all on a line)
	 */
	public boolean triangulateConvexHull(int options)
	{
		d_hull.clear();
		List<Point2d> pts = new ArrayList<>(new LinkedHashSet<>(d_points));
		if (pts.size() < 3) return false;
		List<Point2d> hull = convexHull(pts);
		if (hull.size() < 3) return false;
		d_hull.addAll(hull);
		return true;
	}

	/** The convex hull of the points, counter-clockwise, without collinear points; empty until triangulated. */
	public List<Point2d> getConvexHull()
	{
		return new ArrayList<>(d_hull);
	}

	/** Twice the signed area of abc: positive when counter-clockwise. */
	private static double cross(Point2d a, Point2d b, Point2d c)
	{
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	/** Andrew's monotone chain. */
	private static List<Point2d> convexHull(List<Point2d> pts)
	{
		pts.sort(Comparator.<Point2d>comparingDouble(p -> p.x).thenComparingDouble(p -> p.y));
		List<Point2d> hull = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			int start = hull.size();
			for (Point2d p : pts) {
				while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0)
					hull.remove(hull.size() - 1);
				hull.add(p);
			}
			hull.remove(hull.size() - 1);
			pts = pts.reversed();
		}
		return hull;
	}
}
