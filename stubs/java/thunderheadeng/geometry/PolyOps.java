/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Internal helper of this replacement (not part of the called surface): planar polygons given
 * as loops of 2D coordinates {x0, y0, x1, y1, ...} in a plane's frame, with the even-odd rule.
 * Point classification, an interior point, line clipping and ear-clipping triangulation with
 * holes.
 */
public final class PolyOps
{
	private PolyOps() { }

	/** An orthonormal frame of a plane: origin, x axis u, y axis v and normal n. */
	public static final class Frame
	{
		public final Point3d o;
		public final Vector3d u, v, n;

		public Frame(Plane3d plane)
		{
			n = Util3D.normalize(plane.normal());
			u = Math.abs(n.z) > 0.999999 ? new Vector3d(1, 0, 0) : Util3D.normalize(Util3D.cross(GeomConstants.VEC3D_ZPOS, n));
			v = Util3D.cross(n, u);
			o = new Point3d(-plane.w * n.x, -plane.w * n.y, -plane.w * n.z);
		}

		public double x(Point3d p) { return (p.x - o.x) * u.x + (p.y - o.y) * u.y + (p.z - o.z) * u.z; }
		public double y(Point3d p) { return (p.x - o.x) * v.x + (p.y - o.y) * v.y + (p.z - o.z) * v.z; }

		public Point3d toWorld(double x, double y)
		{
			return new Point3d(o.x + x * u.x + y * v.x, o.y + x * u.y + y * v.y, o.z + x * u.z + y * v.z);
		}

		/** The loops in this frame. */
		public List<double[]> toLocal(List<Point3d[]> loops)
		{
			List<double[]> result = new ArrayList<>(loops.size());
			for (Point3d[] loop : loops) {
				double[] xy = new double[loop.length * 2];
				for (int i = 0; i < loop.length; ++i) { xy[2 * i] = x(loop[i]); xy[2 * i + 1] = y(loop[i]); }
				result.add(xy);
			}
			return result;
		}
	}

	/** Twice the signed area of a loop (positive when counter-clockwise). */
	public static double area2(double[] l)
	{
		int n = l.length / 2;
		double a = 0;
		for (int i = 0; i < n; ++i) {
			int j = (i + 1) % n;
			a += l[2 * i] * l[2 * j + 1] - l[2 * j] * l[2 * i + 1];
		}
		return a;
	}

	/** Distance squared from (x, y) to the segment a-b. */
	private static double segDistSq(double x, double y, double ax, double ay, double bx, double by)
	{
		double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len2));
		double px = ax + t * dx - x, py = ay + t * dy - y;
		return px * px + py * py;
	}

	/** 1 inside, 0 on the boundary (within eps), -1 outside. */
	public static int classify(double x, double y, List<double[]> loops, double eps)
	{
		boolean inside = false;
		for (double[] l : loops) {
			int n = l.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double xi = l[2 * i], yi = l[2 * i + 1], xj = l[2 * j], yj = l[2 * j + 1];
				if (segDistSq(x, y, xi, yi, xj, yj) <= eps * eps) { return 0; }
				if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) { inside = !inside; }
			}
		}
		return inside ? 1 : -1;
	}

	/** The sorted x values where the line at height y crosses the loops. */
	private static double[] crossings(double y, List<double[]> loops)
	{
		double[] xs = new double[16];
		int count = 0;
		for (double[] l : loops) {
			int n = l.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double yi = l[2 * i + 1], yj = l[2 * j + 1];
				if ((yi > y) != (yj > y)) {
					if (count == xs.length) { xs = Arrays.copyOf(xs, count * 2); }
					xs[count++] = l[2 * i] + (l[2 * j] - l[2 * i]) * (y - yi) / (yj - yi);
				}
			}
		}
		xs = Arrays.copyOf(xs, count);
		Arrays.sort(xs);
		return xs;
	}

	/** A point strictly inside the region (the middle of its widest horizontal chord), or null. */
	public static double[] interiorPoint(List<double[]> loops)
	{
		List<Double> ys = new ArrayList<>();
		for (double[] l : loops) {
			for (int i = 1; i < l.length; i += 2) { ys.add(l[i]); }
		}
		Collections.sort(ys);
		double[] best = null;
		double bestWidth = 0;
		for (int k = 0; k + 1 < ys.size(); ++k) {
			if (ys.get(k + 1) - ys.get(k) <= 1e-12) { continue; }
			double y = (ys.get(k) + ys.get(k + 1)) / 2;
			double[] xs = crossings(y, loops);
			for (int i = 0; i + 1 < xs.length; i += 2) {
				if (xs[i + 1] - xs[i] > bestWidth) {
					bestWidth = xs[i + 1] - xs[i];
					best = new double[] { (xs[i] + xs[i + 1]) / 2, y };
				}
			}
		}
		return best;
	}

	/**
	 * The parameter intervals {t0, t1, t2, t3, ...} of the line (ox, oy) + t (dx, dy) inside the
	 * region or on its boundary, sorted and merged.
	 */
	public static List<double[]> clipLine(double ox, double oy, double dx, double dy, List<double[]> loops, double eps)
	{
		List<Double> ts = new ArrayList<>();
		double len = Math.hypot(dx, dy);
		for (double[] l : loops) {
			int n = l.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double ax = l[2 * j], ay = l[2 * j + 1], bx = l[2 * i], by = l[2 * i + 1];
				double ex = bx - ax, ey = by - ay;
				double den = dx * ey - dy * ex;
				double da = ((ax - ox) * dy - (ay - oy) * dx) / len, db = ((bx - ox) * dy - (by - oy) * dx) / len;
				if (Math.abs(da) <= eps) { ts.add(((ax - ox) * dx + (ay - oy) * dy) / (len * len)); }
				if (Math.abs(db) <= eps) { ts.add(((bx - ox) * dx + (by - oy) * dy) / (len * len)); }
				if (den != 0 && (da > eps && db < -eps || da < -eps && db > eps)) {
					ts.add(((ax - ox) * ey - (ay - oy) * ex) / den);
				}
			}
		}
		Collections.sort(ts);
		List<double[]> result = new ArrayList<>();
		for (int k = 0; k + 1 < ts.size(); ++k) {
			double t0 = ts.get(k), t1 = ts.get(k + 1);
			if ((t1 - t0) * len <= eps) { continue; }
			double tm = (t0 + t1) / 2;
			if (classify(ox + tm * dx, oy + tm * dy, loops, eps) >= 0) {
				if (!result.isEmpty() && Math.abs(result.get(result.size() - 1)[1] - t0) * len <= eps) {
					result.get(result.size() - 1)[1] = t1;
				} else {
					result.add(new double[] { t0, t1 });
				}
			}
		}
		return result;
	}

	/**
	 * Triangulates the region by ear clipping. Vertices are numbered along the loops in order;
	 * the result holds three numbers per counter-clockwise triangle.
	 */
	public static int[] triangulate(List<double[]> loops)
	{
		int nloops = loops.size();
		int[] base = new int[nloops];
		double[] all = new double[0];
		for (int i = 0; i < nloops; ++i) {
			base[i] = all.length / 2;
			double[] l = loops.get(i);
			all = Arrays.copyOf(all, all.length + l.length);
			System.arraycopy(l, 0, all, base[i] * 2, l.length);
		}
		// nesting depth of each loop decides outer (even) and hole (odd); holes go to their parent
		int[] depth = new int[nloops], parent = new int[nloops];
		for (int i = 0; i < nloops; ++i) {
			parent[i] = -1;
			double[] li = loops.get(i);
			if (li.length < 6) { depth[i] = -1; continue; }
			double[] p = interiorPoint(Collections.singletonList(li));
			if (p == null) { depth[i] = -1; continue; }
			double best = Double.MAX_VALUE;
			for (int j = 0; j < nloops; ++j) {
				double[] lj = loops.get(j);
				double aj = Math.abs(area2(lj));
				if (j != i && lj.length >= 6 && aj > Math.abs(area2(li)) && classify(p[0], p[1], Collections.singletonList(lj), 0) > 0) {
					depth[i]++;
					if (aj < best) { best = aj; parent[i] = j; }
				}
			}
		}
		List<Integer> tris = new ArrayList<>();
		for (int i = 0; i < nloops; ++i) {
			if (depth[i] < 0 || depth[i] % 2 != 0) { continue; }
			List<Integer> ring = ring(loops.get(i), base[i], true);
			List<List<Integer>> holes = new ArrayList<>();
			for (int j = 0; j < nloops; ++j) {
				if (depth[j] >= 0 && depth[j] % 2 == 1 && parent[j] == i) { holes.add(ring(loops.get(j), base[j], false)); }
			}
			bridgeHoles(ring, holes, all);
			clipEars(ring, all, tris);
		}
		int[] result = new int[tris.size()];
		for (int i = 0; i < result.length; ++i) { result[i] = tris.get(i); }
		return result;
	}

	private static List<Integer> ring(double[] loop, int base, boolean ccw)
	{
		List<Integer> ring = new ArrayList<>();
		int n = loop.length / 2;
		for (int i = 0; i < n; ++i) { ring.add(base + i); }
		if ((area2(loop) > 0) != ccw) { Collections.reverse(ring); }
		return ring;
	}

	private static double cross(double[] p, int a, int b, int c)
	{
		return (p[2 * b] - p[2 * a]) * (p[2 * c + 1] - p[2 * a + 1]) - (p[2 * b + 1] - p[2 * a + 1]) * (p[2 * c] - p[2 * a]);
	}

	/** True when segments a-b and c-d cross at a point inside both. */
	private static boolean properCross(double[] p, int a, int b, int c, int d)
	{
		double d1 = cross(p, a, b, c), d2 = cross(p, a, b, d), d3 = cross(p, c, d, a), d4 = cross(p, c, d, b);
		return (d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0);
	}

	private static boolean same(double[] p, int a, int b)
	{
		return p[2 * a] == p[2 * b] && p[2 * a + 1] == p[2 * b + 1];
	}

	/** Joins each hole to the ring by a pair of coincident edges to the nearest visible vertex. */
	private static void bridgeHoles(List<Integer> ring, List<List<Integer>> holes, double[] p)
	{
		holes.sort((h1, h2) -> Double.compare(maxX(h2, p), maxX(h1, p)));
		for (int h = 0; h < holes.size(); ++h) {
			List<Integer> hole = holes.get(h);
			int mi = 0;
			for (int i = 1; i < hole.size(); ++i) { if (p[2 * hole.get(i)] > p[2 * hole.get(mi)]) { mi = i; } }
			int m = hole.get(mi);
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < ring.size(); ++i) { order.add(i); }
			order.sort((i1, i2) -> Double.compare(dist2(p, m, ring.get(i1)), dist2(p, m, ring.get(i2))));
			int bridge = order.isEmpty() ? -1 : order.get(0);
			for (int i : order) {
				if (visible(p, m, ring.get(i), ring, holes.subList(h, holes.size()))) { bridge = i; break; }
			}
			List<Integer> insert = new ArrayList<>();
			for (int i = 0; i <= hole.size(); ++i) { insert.add(hole.get((mi + i) % hole.size())); }
			insert.add(ring.get(bridge));
			ring.addAll(bridge + 1, insert);
		}
	}

	private static double maxX(List<Integer> ring, double[] p)
	{
		double x = -Double.MAX_VALUE;
		for (int i : ring) { x = Math.max(x, p[2 * i]); }
		return x;
	}

	private static double dist2(double[] p, int a, int b)
	{
		double dx = p[2 * a] - p[2 * b], dy = p[2 * a + 1] - p[2 * b + 1];
		return dx * dx + dy * dy;
	}

	private static boolean visible(double[] p, int a, int b, List<Integer> ring, List<List<Integer>> holes)
	{
		List<List<Integer>> rings = new ArrayList<>(holes);
		rings.add(ring);
		for (List<Integer> r : rings) {
			for (int i = 0; i < r.size(); ++i) {
				int c = r.get(i), d = r.get((i + 1) % r.size());
				if (properCross(p, a, b, c, d)) { return false; }
			}
		}
		return true;
	}

	private static boolean inTriangle(double[] p, int a, int b, int c, int q)
	{
		return cross(p, a, b, q) >= 0 && cross(p, b, c, q) >= 0 && cross(p, c, a, q) >= 0;
	}

	private static void clipEars(List<Integer> ring, double[] p, List<Integer> tris)
	{
		while (ring.size() > 3) {
			int n = ring.size(), ear = -1;
			for (int i = 0; i < n && ear < 0; ++i) {
				int a = ring.get((i + n - 1) % n), b = ring.get(i), c = ring.get((i + 1) % n);
				if (cross(p, a, b, c) <= 0) { continue; }
				boolean empty = true;
				for (int k = 0; k < n && empty; ++k) {
					int q = ring.get(k);
					if (same(p, q, a) || same(p, q, b) || same(p, q, c)) { continue; }
					empty = !inTriangle(p, a, b, c, q);
				}
				if (empty) { ear = i; }
			}
			if (ear < 0) {
				// degenerate ring: drop its flattest corner
				double min = Double.MAX_VALUE;
				for (int i = 0; i < n; ++i) {
					double cr = Math.abs(cross(p, ring.get((i + n - 1) % n), ring.get(i), ring.get((i + 1) % n)));
					if (cr < min) { min = cr; ear = i; }
				}
			}
			int a = ring.get((ear + n - 1) % n), b = ring.get(ear), c = ring.get((ear + 1) % n);
			if (cross(p, a, b, c) > 0) { tris.add(a); tris.add(b); tris.add(c); }
			ring.remove(ear);
		}
		if (ring.size() == 3 && cross(p, ring.get(0), ring.get(1), ring.get(2)) > 0) { tris.addAll(ring); }
	}
}
