package inferno.data2;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The navigation mesh: the walkable floor of the model as triangles joined by winged edges, with a
 * grid over the floor plan to find the triangle under a point.
 */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Largest vertical distance between a point and the triangle found under it. */
	static final double Z_TOL = 1.0;
	private static final double EPS = 1e-7;

	/** A vertex of the mesh. */
	public static class Vertex implements Serializable {
		private static final long serialVersionUID = 1L;
		public final int id;
		public final Point3d p;

		Vertex(int id, Point3d p) {
			this.id = id;
			this.p = p;
		}
	}

	/** One edge crossed by a straight walk over the mesh, linked to the next one crossed. */
	public static class EdgeCrossing implements Serializable {
		private static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		public final EdgeCrossing next;

		EdgeCrossing(WingedEdge edge, EdgeCrossing next) {
			this.edge = edge;
			this.next = next;
		}

		/** This crossing and all that follow it, in walking order. */
		public List<EdgeCrossing> flatten() {
			List<EdgeCrossing> result = new ArrayList<>();
			for (EdgeCrossing c = this; c != null; c = c.next)
				result.add(c);
			return result;
		}
	}

	private final Vertex[] d_verts;
	private final Tri[] d_tris;
	private final List<WingedEdge> d_edges;

	private transient double d_cell;
	private transient Map<Long, List<Tri>> d_grid;

	Mesh(Vertex[] verts, Tri[] tris, List<WingedEdge> edges) {
		d_verts = verts;
		d_tris = tris;
		d_edges = edges;
	}

	public Tri[] getTris() {
		return d_tris;
	}

	public List<WingedEdge> getEdges() {
		return d_edges;
	}

	static double cross2D(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	// ---- point location ----

	private synchronized Map<Long, List<Tri>> grid() {
		if (d_grid == null) {
			double area = 0;
			for (Tri t : d_tris)
				area += Math.abs(t.area2D());
			d_cell = Math.max(0.5, d_tris.length > 0 ? 2 * Math.sqrt(area / d_tris.length) : 1);
			Map<Long, List<Tri>> grid = new HashMap<>();
			for (Tri t : d_tris) {
				double minx = Math.min(t.p(0).x, Math.min(t.p(1).x, t.p(2).x)), maxx = Math.max(t.p(0).x, Math.max(t.p(1).x, t.p(2).x));
				double miny = Math.min(t.p(0).y, Math.min(t.p(1).y, t.p(2).y)), maxy = Math.max(t.p(0).y, Math.max(t.p(1).y, t.p(2).y));
				for (long i = cell(minx); i <= cell(maxx); i++)
					for (long j = cell(miny); j <= cell(maxy); j++)
						grid.computeIfAbsent(key(i, j), k -> new ArrayList<>()).add(t);
			}
			d_grid = grid;
		}
		return d_grid;
	}

	private long cell(double v) {
		return (long)Math.floor(v / d_cell);
	}

	private static long key(long i, long j) {
		return (i << 32) ^ (j & 0xffffffffL);
	}

	private List<Tri> candidates(double x, double y) {
		Map<Long, List<Tri>> g = grid();
		List<Tri> l = g.get(key(cell(x), cell(y)));
		return l != null ? l : List.of();
	}

	/** The triangle under or over the point, the closest in height within 1 m; null if none. */
	public Tri getTri(Point3d p) {
		return getTri(p, new Point3d(p.x, p.y, p.z + Z_TOL), new Point3d(p.x, p.y, p.z - Z_TOL));
	}

	/** The triangle under the point whose plane lies between the heights of below and above, closest to the point in height. */
	public Tri getTri(Point3d p, Point3d above, Point3d below) {
		Tri best = null;
		double bestDz = Double.POSITIVE_INFINITY;
		for (Tri t : candidates(p.x, p.y)) {
			if (!t.contains2D(p, 1e-9))
				continue;
			double z = t.zAt(p.x, p.y);
			if (z > above.z + EPS || z < below.z - EPS)
				continue;
			double dz = Math.abs(z - p.z);
			if (dz < bestDz) {
				bestDz = dz;
				best = t;
			}
		}
		return best;
	}

	/** The closest point of the mesh to the given point, with its triangle; null for an empty mesh. */
	public TriPoint projectToMesh(Point3d p) {
		Tri best = null;
		Point3d bestP = null;
		double bestD = Double.POSITIVE_INFINITY;
		grid();
		// Search rings of grid cells outward until no closer triangle can be found
		long ci = cell(p.x), cj = cell(p.y);
		for (int ring = 0; ring < 64; ring++) {
			if (best != null && (ring - 1) * d_cell > bestD)
				break;
			for (long i = ci - ring; i <= ci + ring; i++)
				for (long j = cj - ring; j <= cj + ring; j++) {
					if (Math.max(Math.abs(i - ci), Math.abs(j - cj)) != ring)
						continue;
					List<Tri> l = d_grid.get(key(i, j));
					if (l == null)
						continue;
					for (Tri t : l) {
						Point3d q = closestPoint(t, p);
						double d = q.distance(p);
						if (d < bestD) {
							bestD = d;
							best = t;
							bestP = q;
						}
					}
				}
		}
		if (best == null) {
			for (Tri t : d_tris) {
				Point3d q = closestPoint(t, p);
				double d = q.distance(p);
				if (d < bestD) {
					bestD = d;
					best = t;
					bestP = q;
				}
			}
		}
		return best != null ? new TriPoint(best, bestP) : null;
	}

	/** The point of the triangle closest to p: p dropped on the triangle's plane if above it, else the closest border point. */
	static Point3d closestPoint(Tri t, Point3d p) {
		if (t.contains2D(p, 0))
			return t.project(p);
		Point3d best = null;
		double bestD = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			Point3d q = closestOnSegment(t.p(i), t.p((i + 1) % 3), p);
			double d = q.distanceSquared(p);
			if (d < bestD) {
				bestD = d;
				best = q;
			}
		}
		return best;
	}

	static Point3d closestOnSegment(Point3d a, Point3d b, Point3d p) {
		Vector3d ab = new Vector3d();
		ab.sub(b, a);
		double len2 = ab.lengthSquared();
		double t = len2 == 0 ? 0 : ((p.x - a.x) * ab.x + (p.y - a.y) * ab.y + (p.z - a.z) * ab.z) / len2;
		t = Math.max(0, Math.min(1, t));
		return new Point3d(a.x + t * ab.x, a.y + t * ab.y, a.z + t * ab.z);
	}

	// ---- straight walks ----

	/**
	 * Walks straight over the floor plan from a (on start) towards b, adding each crossed edge to
	 * crossed. Returns the triangle that holds b, or null when the walk leaves the mesh through a
	 * border edge (the last crossed edge).
	 */
	public Tri trace(Tri start, Point3d a, Point3d b, List<WingedEdge> crossed) {
		Tri t = start;
		WingedEdge entry = null;
		for (int guard = 0; guard < 100000; guard++) {
			if (t.contains2D(b, 1e-9))
				return t;
			int exitIx = -1;
			double exitT = Double.POSITIVE_INFINITY;
			for (int i = 0; i < 3; i++) {
				WingedEdge e = t.edges[i];
				if (e == entry)
					continue;
				Point3d p0 = t.p(i), p1 = t.p((i + 1) % 3);
				double cb = cross2D(p0, p1, b);
				if (cb >= 0)
					continue;
				double ca = cross2D(p0, p1, a);
				double s = ca / (ca - cb);
				if (s < exitT || exitIx < 0) {
					exitT = s;
					exitIx = i;
				}
			}
			if (exitIx < 0)
				return t;
			WingedEdge e = t.edges[exitIx];
			crossed.add(e);
			Tri next = e.getOther(t);
			if (next == null)
				return null;
			entry = e;
			t = next;
		}
		return null;
	}

	/** The edges crossed walking the distance along the direction (floor plan), or null if none. */
	public EdgeCrossing getCrossedEdgesNoEx(Tri t, Point3d p, Vector3d dir, double dist) {
		double len = Math.hypot(dir.x, dir.y);
		if (t == null || len == 0)
			return null;
		Point3d end = new Point3d(p.x + dir.x / len * dist, p.y + dir.y / len * dist, p.z);
		List<WingedEdge> crossed = new ArrayList<>();
		trace(t, p, end, crossed);
		EdgeCrossing result = null;
		for (int i = crossed.size() - 1; i >= 0; i--)
			result = new EdgeCrossing(crossed.get(i), result);
		return result;
	}

	/**
	 * Whether a straight walk from a to b is blocked: it leaves the mesh, crosses a wall or an edge
	 * the filter rejects, ends on another level, or passes closer than radius to a wall.
	 */
	public boolean isPathObstructed(TriPoint a, TriPoint b, double radius, Predicate<PathChange> filter) {
		if (a.tri == null || b.tri == null)
			return true;
		List<WingedEdge> crossed = new ArrayList<>();
		Tri end = trace(a.tri, a.p, b.p, crossed);
		if (end == null || end != b.tri)
			return true;
		Tri from = a.tri;
		List<Tri> visited = new ArrayList<>();
		visited.add(from);
		for (WingedEdge e : crossed) {
			Tri to = e.getOther(from);
			if (!e.isOpen() || !filter.test(new PathChange(from, to, e)))
				return true;
			visited.add(to);
			from = to;
		}
		if (radius > 0) {
			for (Tri t : visited)
				for (WingedEdge e : t.edges)
					if (!e.isOpen() && !e.exit && segSegDist2D(a.p, b.p, e.p1(), e.p2()) < radius - 1e-9)
						return true;
		}
		return false;
	}

	static double segSegDist2D(Point3d a, Point3d b, Point3d c, Point3d d) {
		double c1 = cross2D(a, b, c), c2 = cross2D(a, b, d), c3 = cross2D(c, d, a), c4 = cross2D(c, d, b);
		if (((c1 > 0) != (c2 > 0)) && ((c3 > 0) != (c4 > 0)))
			return 0;
		return Math.min(Math.min(dist2D(a, c, d), dist2D(b, c, d)), Math.min(dist2D(c, a, b), dist2D(d, a, b)));
	}

	/** The distance over the floor plan from p to the segment a-b. */
	public static double dist2D(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(a.x + t * dx - p.x, a.y + t * dy - p.y);
	}

	// ---- clearance ----

	/** Widths of the ways through triangles around each of their corners (index tri.id * 3 + corner). */
	private transient double[] d_widths;

	/**
	 * Whether an occupant of the radius cannot go through the triangle from one of its edges to
	 * another (or through a door narrower than its width).
	 */
	public boolean isTooNarrow(Tri t, WingedEdge in, WingedEdge out, double radius) {
		if (out.door != null && out.door.getPassWidth() < 2 * radius - 1e-9)
			return true;
		if (in == null || t == null)
			return false;
		int corner = sharedCorner(t, in, out);
		return corner >= 0 && getWidth(t, corner) < 2 * radius - 1e-9;
	}

	private static int sharedCorner(Tri t, WingedEdge a, WingedEdge b) {
		for (int k = 0; k < 3; k++) {
			Vertex v = t.verts[k];
			if ((a.v1() == v || a.v2() == v) && (b.v1() == v || b.v2() == v))
				return k;
		}
		return -1;
	}

	/**
	 * The width of the way through the triangle around its corner (between the two edges meeting
	 * there): the distance from the corner to the nearest wall across the triangle, searched over
	 * the triangles beyond the opposite edge while they come closer.
	 */
	public synchronized double getWidth(Tri t, int corner) {
		if (d_widths == null) {
			d_widths = new double[d_tris.length * 3];
			java.util.Arrays.fill(d_widths, Double.NaN);
		}
		int key = t.id * 3 + corner;
		if (Double.isNaN(d_widths[key])) {
			Point3d c = t.p(corner), a = t.p((corner + 1) % 3), b = t.p((corner + 2) % 3);
			double d = Math.min(dist2D(c, a, a), dist2D(c, b, b));
			WingedEdge ab = t.edges[(corner + 1) % 3];
			if (!obtuse(c, a, b))
				d = ab.isOpen() ? search(c, t, ab, d) : Math.min(d, dist2D(c, a, b));
			d_widths[key] = d;
		}
		return d_widths[key];
	}

	/** Whether the triangle c-a-b has an angle of 90 degrees or more at a or b. */
	private static boolean obtuse(Point3d c, Point3d a, Point3d b) {
		double atA = (c.x - a.x) * (b.x - a.x) + (c.y - a.y) * (b.y - a.y);
		double atB = (c.x - b.x) * (a.x - b.x) + (c.y - b.y) * (a.y - b.y);
		return atA <= 0 || atB <= 0;
	}

	private double search(Point3d c, Tri from, WingedEdge e, double d) {
		Tri t = e.getOther(from);
		if (t == null && e.exit)
			return d;
		Point3d u = e.p1(), v = e.p2();
		if (obtuse(c, u, v))
			return d;
		double dist = dist2D(c, u, v);
		if (dist > d)
			return d;
		if (!e.isOpen())
			return dist;
		int k = t.indexOf(e);
		WingedEdge e1 = t.edges[(k + 1) % 3], e2 = t.edges[(k + 2) % 3];
		d = search(c, t, e1, d);
		return search(c, t, e2, d);
	}

	/** For each vertex, the inward normals (towards the floor) of the walls that meet there. */
	private transient List<List<double[]>> d_wallNormals;

	private synchronized List<double[]> wallNormals(Vertex v) {
		if (d_wallNormals == null) {
			List<List<double[]>> all = new ArrayList<>();
			for (int i = 0; i < d_verts.length; i++)
				all.add(new ArrayList<>(2));
			for (Tri t : d_tris)
				for (int k = 0; k < 3; k++) {
					WingedEdge e = t.edges[k];
					if (e.isOpen() || e.exit || t.isBlocked())
						continue;
					Point3d a = t.p(k), b = t.p((k + 1) % 3);
					double len = Math.hypot(b.x - a.x, b.y - a.y);
					if (len == 0)
						continue;
					double[] n = { -(b.y - a.y) / len, (b.x - a.x) / len };
					for (Vertex w : new Vertex[] { t.verts[k], t.verts[(k + 1) % 3] }) {
						List<double[]> l = all.get(w.id);
						if (l.stream().noneMatch(m -> Math.abs(m[0] - n[0]) < 1e-6 && Math.abs(m[1] - n[1]) < 1e-6))
							l.add(n);
					}
				}
			d_wallNormals = all;
		}
		return d_wallNormals.get(v.id);
	}

	/**
	 * Where an occupant of the radius passes closest to the end v of the edge v-w: a radius away
	 * from the walls meeting at v (on their floor side; from one wall, a radius along the edge too),
	 * or a radius along the edge where walls meet from both sides or one goes on in line with it
	 * (a door jamb, an exit's).
	 */
	public Point3d getCornerOffset(Vertex v, Vertex w, double radius) {
		Point3d p = v.p;
		double ux = w.p.x - p.x, uy = w.p.y - p.y, ul = Math.hypot(ux, uy);
		double len3 = p.distance(w.p);
		if (ul == 0)
			return new Point3d(p);
		ux /= ul;
		uy /= ul;
		List<double[]> ns = wallNormals(v);
		double ox, oy;
		if (ns.isEmpty())
			return new Point3d(p);
		double nu = ns.get(0)[0] * ux + ns.get(0)[1] * uy;
		if (ns.size() == 1 && nu > 1e-6) {
			ox = (ns.get(0)[0] + ux) / (1 + nu);
			oy = (ns.get(0)[1] + uy) / (1 + nu);
		} else if (ns.size() == 2 && 1 + ns.get(0)[0] * ns.get(1)[0] + ns.get(0)[1] * ns.get(1)[1] > 0.3) {
			double f = 1 + ns.get(0)[0] * ns.get(1)[0] + ns.get(0)[1] * ns.get(1)[1];
			ox = (ns.get(0)[0] + ns.get(1)[0]) / f;
			oy = (ns.get(0)[1] + ns.get(1)[1]) / f;
		} else {
			double t = Math.min(radius, len3 / 2) / len3;
			return new Point3d(p.x + t * (w.p.x - p.x), p.y + t * (w.p.y - p.y), p.z + t * (w.p.z - p.z));
		}
		return new Point3d(p.x + radius * ox, p.y + radius * oy, p.z);
	}

	/** Forgets the clearances worked out so far: an obstacle came, went or changed, and with it the walls. */
	public synchronized void resetClearance() {
		d_widths = null;
		d_wallNormals = null;
	}

	/** Works out the widths of the ways through all triangles ahead of the path searches (radii and tol are those of the occupants). */
	public void trim(double tol, List<Double> radii) {
		for (Tri t : d_tris)
			for (int k = 0; k < 3; k++)
				getWidth(t, k);
	}
}
