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
 * A Delaunay triangulation of points in the plane (Bowyer-Watson), covering their convex hull.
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
	 * Triangulates the points added so far.
	 * @param options no options are defined: 0
	 * @return false when no triangle can be made (fewer than three distinct points, or all on a line)
	 */
	public boolean triangulateConvexHull(int options)
	{
		d_hull.clear();
		List<Point2d> pts = new ArrayList<>(new LinkedHashSet<>(d_points));
		int n = pts.size();
		if (n < 3) return false;

		// a super-triangle far around all points (far enough that no triangle of the hull is lost to
		// its corners); its triangles are removed at the end
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Point2d p : pts) {
			minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
		}
		double d = Math.max(Math.max(maxX - minX, maxY - minY), 1e-9) * 1e5;
		double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
		pts.add(new Point2d(cx - 2 * d, cy - d));
		pts.add(new Point2d(cx + 2 * d, cy - d));
		pts.add(new Point2d(cx, cy + 2 * d));
		List<int[]> tris = new ArrayList<>();
		tris.add(new int[]{n, n + 1, n + 2});

		for (int i = 0; i < n; i++) {
			Point2d p = pts.get(i);
			// the triangles whose circumcircle holds p are replaced by a fan around p
			List<int[]> edges = new ArrayList<>();
			for (int t = tris.size() - 1; t >= 0; t--) {
				int[] tri = tris.get(t);
				if (inCircumcircle(pts.get(tri[0]), pts.get(tri[1]), pts.get(tri[2]), p)) {
					for (int e = 0; e < 3; e++)
						edges.add(new int[]{tri[e], tri[(e + 1) % 3]});
					tris.remove(t);
				}
			}
			for (int e = 0; e < edges.size(); e++) {
				int[] edge = edges.get(e);
				boolean shared = false;
				for (int f = 0; f < edges.size() && !shared; f++)
					shared = f != e && edges.get(f)[0] == edge[1] && edges.get(f)[1] == edge[0];
				if (!shared) tris.add(new int[]{edge[0], edge[1], i});
			}
		}

		// the triangles of the input points alone (no super-triangle corner, no collinear sliver)
		tris.removeIf(tri -> tri[0] >= n || tri[1] >= n || tri[2] >= n || cross(pts.get(tri[0]), pts.get(tri[1]), pts.get(tri[2])) <= 0);
		if (tris.isEmpty()) return false;
		d_hull.addAll(convexHull(new ArrayList<>(pts.subList(0, n))));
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

	/** True when p lies strictly inside the circumcircle of the triangle abc (either orientation). */
	private static boolean inCircumcircle(Point2d a, Point2d b, Point2d c, Point2d p)
	{
		double ax = a.x - p.x, ay = a.y - p.y, bx = b.x - p.x, by = b.y - p.y, qx = c.x - p.x, qy = c.y - p.y;
		double det = (ax * ax + ay * ay) * (bx * qy - qx * by) - (bx * bx + by * by) * (ax * qy - qx * ay)
		           + (qx * qx + qy * qy) * (ax * by - bx * ay);
		return cross(a, b, c) > 0 ? det > 0 : det < 0;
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
