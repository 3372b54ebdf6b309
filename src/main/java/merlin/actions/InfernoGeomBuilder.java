package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ITaskProgress;

/**
 * Triangulates the walkable floor of the model (the faces of rooms, stairs and ramps) into one
 * conforming set of triangles over shared points: coincident points are merged, points lying on
 * another triangle's edge split that edge, long edges are split to the refinement length, and the
 * mesh edges along doors and walls are marked with the geometry they come from.
 */
public class InfernoGeomBuilder {

	/** Points closer than this are one point. */
	private static final double WELD_TOL = 1e-4;
	/** A point this close to an edge lies on it. */
	private static final double ON_EDGE_TOL = 1e-4;
	/** The tolerance of curved geometry when it is turned into triangles and segments. */
	private static final double GEOM_ERROR = 0.01;

	/** How finely to triangulate: the longest edge, and the face refinement of the model. */
	public static class Param {
		public final UnitDouble maxEdgeLen;
		public final Face.RefinementOptions refOptions;

		public Param(UnitDouble maxEdgeLen, Face.RefinementOptions refOptions) {
			this.maxEdgeLen = maxEdgeLen;
			this.refOptions = refOptions;
		}
	}

	/** A triangle of the floor with the geometries that cover it. */
	public static class NavTriangle {
		public final int i1, i2, i3;
		public final List<InfernoGeom> igeoms;

		NavTriangle(int i1, int i2, int i3, List<InfernoGeom> igeoms) {
			this.i1 = i1;
			this.i2 = i2;
			this.i3 = i3;
			this.igeoms = igeoms;
		}

		/** The walkable component's geometry (not an obstacle's), else the first. */
		public InfernoGeom getBestSource() {
			for (InfernoGeom ig : igeoms)
				if (ig.type != InfernoType.REMOVABLE)
					return ig;
			return igeoms.isEmpty() ? null : igeoms.get(0);
		}
	}

	/** A mesh edge on a door or wall, with the geometry it comes from. */
	public static class MarkedEdge {
		public final InfernoGeom igeom;
		public final int i1, i2;

		MarkedEdge(InfernoGeom igeom, int i1, int i2) {
			this.igeom = igeom;
			this.i1 = i1;
			this.i2 = i2;
		}
	}

	private final List<Point3d> d_points = new ArrayList<>();
	private final Map<Long, List<Integer>> d_pointGrid = new HashMap<>();
	private final List<NavTriangle> d_tris = new ArrayList<>();
	private final List<MarkedEdge> d_edges = new ArrayList<>();

	public List<Point3d> getPoints() {
		return d_points;
	}

	public Collection<NavTriangle> getTriangles() {
		return d_tris;
	}

	public Collection<MarkedEdge> getMarkedEdges() {
		return d_edges;
	}

	/**
	 * Builds the navigation triangles of the geometries. Doors narrower than an occupant of the
	 * given radius are reported.
	 */
	public static InfernoGeomBuilder[] constructMeshes(ITaskProgress progress, List<InfernoGeom> igeoms, List<SimError> errors, double radius,
			Param params) {
		progress.setMessage(Intl.intl("Triangulating the floor"));
		InfernoGeomBuilder b = new InfernoGeomBuilder();
		double maxLen = params != null && params.maxEdgeLen != null ? params.maxEdgeLen.getValue(SI.METER) : Double.POSITIVE_INFINITY;
		b.build(progress, igeoms, errors, radius, maxLen);
		return new InfernoGeomBuilder[] { b };
	}

	// ---- points ----

	private static long cellKey(long i, long j, long k) {
		return (i * 73856093L) ^ (j * 19349663L) ^ (k * 83492791L);
	}

	private static final double CELL = 0.5;

	private int point(Point3d p) {
		long ci = (long)Math.floor(p.x / CELL), cj = (long)Math.floor(p.y / CELL), ck = (long)Math.floor(p.z / CELL);
		for (long i = ci - 1; i <= ci + 1; i++)
			for (long j = cj - 1; j <= cj + 1; j++)
				for (long k = ck - 1; k <= ck + 1; k++)
					for (int ix : d_pointGrid.getOrDefault(cellKey(i, j, k), List.of()))
						if (d_points.get(ix).distance(p) <= WELD_TOL)
							return ix;
		d_points.add(new Point3d(p));
		int ix = d_points.size() - 1;
		d_pointGrid.computeIfAbsent(cellKey(ci, cj, ck), x -> new ArrayList<>()).add(ix);
		return ix;
	}

	/** Points (other than a and b) lying on the segment a-b, in order from a. */
	private List<Integer> pointsOn(int a, int b) {
		Point3d pa = d_points.get(a), pb = d_points.get(b);
		List<Integer> result = new ArrayList<>();
		List<Double> ts = new ArrayList<>();
		long i0 = (long)Math.floor(Math.min(pa.x, pb.x) / CELL) - 1, i1 = (long)Math.floor(Math.max(pa.x, pb.x) / CELL) + 1;
		long j0 = (long)Math.floor(Math.min(pa.y, pb.y) / CELL) - 1, j1 = (long)Math.floor(Math.max(pa.y, pb.y) / CELL) + 1;
		long k0 = (long)Math.floor(Math.min(pa.z, pb.z) / CELL) - 1, k1 = (long)Math.floor(Math.max(pa.z, pb.z) / CELL) + 1;
		double len2 = pa.distanceSquared(pb);
		if (len2 == 0)
			return result;
		for (long i = i0; i <= i1; i++)
			for (long j = j0; j <= j1; j++)
				for (long k = k0; k <= k1; k++)
					for (int ix : d_pointGrid.getOrDefault(cellKey(i, j, k), List.of())) {
						if (ix == a || ix == b || result.contains(ix))
							continue;
						Point3d q = d_points.get(ix);
						double t = ((q.x - pa.x) * (pb.x - pa.x) + (q.y - pa.y) * (pb.y - pa.y) + (q.z - pa.z) * (pb.z - pa.z)) / len2;
						if (t <= 0 || t >= 1)
							continue;
						Point3d on = new Point3d(pa.x + t * (pb.x - pa.x), pa.y + t * (pb.y - pa.y), pa.z + t * (pb.z - pa.z));
						if (on.distance(q) > ON_EDGE_TOL)
							continue;
						int at = 0;
						while (at < ts.size() && ts.get(at) < t)
							at++;
						ts.add(at, t);
						result.add(at, ix);
					}
		return result;
	}

	// ---- building ----

	private static class RawTri {
		final int a, b, c;
		final InfernoGeom source;

		RawTri(int a, int b, int c, InfernoGeom source) {
			this.a = a;
			this.b = b;
			this.c = c;
			this.source = source;
		}
	}

	private void build(ITaskProgress progress, List<InfernoGeom> igeoms, List<SimError> errors, double radius, double maxLen) {
		List<RawTri> tris = new ArrayList<>();
		List<Point3d[]> removable = new ArrayList<>();
		List<InfernoGeom> removableSrc = new ArrayList<>();
		Map<InfernoGeom, List<Point3d[]>> segments = new LinkedHashMap<>();
		for (InfernoGeom ig : igeoms) {
			progress.check();
			if (ig.type == InfernoType.OPEN) {
				for (Triangle t : GeomUtil.convertToTriangles(GEOM_ERROR, ig.geom))
					tris.add(new RawTri(point(t.p1), point(t.p2), point(t.p3), ig));
			} else if (ig.type == InfernoType.REMOVABLE) {
				for (Triangle t : GeomUtil.convertToTriangles(GEOM_ERROR, ig.geom)) {
					removable.add(new Point3d[] { t.p1, t.p2, t.p3 });
					removableSrc.add(ig);
				}
			} else if (ig.type == InfernoType.BOUNDARY || ig.type == InfernoType.EXIT_DOOR || ig.type == InfernoType.INTERNAL_DOOR) {
				// Walls are the outline of the floor they bound; doors (and walls given as lines) their segments
				List<Point3d[]> segs = new ArrayList<>();
				if (ig.type == InfernoType.BOUNDARY)
					segs.addAll(outline(GeomUtil.convertToTriangles(GEOM_ERROR, ig.geom)));
				if (segs.isEmpty())
					for (LineSeg s : GeomUtil.convertToLineSegs(GEOM_ERROR, ig.geom))
						segs.add(new Point3d[] { s.p1, s.p2 });
				for (Point3d[] s : segs) {
					point(s[0]);
					point(s[1]);
				}
				segments.put(ig, segs);
				if (ig.type != InfernoType.BOUNDARY && radius > 0) {
					double width = 0;
					for (Point3d[] s : segs)
						width += s[0].distance(s[1]);
					if (width < 2 * radius && ig.source instanceof IMerlinObj obj)
						errors.add(new SimError(SimError.Level.MODERATE,
								String.format(Intl.intl("\"%s\" is narrower than the widest occupant."), obj.getName()),
								Intl.intl("Widen the door or make the occupants narrower."), obj));
				}
			}
		}
		tris = dedupe(tris);
		// Split long edges, then resolve the points that lie on edges, until the mesh conforms
		for (int pass = 0; pass < 20; pass++) {
			progress.check();
			boolean changed = false;
			if (Double.isFinite(maxLen) && maxLen > 0)
				for (RawTri t : tris)
					for (int[] e : new int[][] { { t.a, t.b }, { t.b, t.c }, { t.c, t.a } })
						if (d_points.get(e[0]).distance(d_points.get(e[1])) > maxLen * (1 + 1e-9)) {
							Point3d m = new Point3d();
							m.interpolate(d_points.get(e[0]), d_points.get(e[1]), 0.5);
							int before = d_points.size();
							point(m);
							changed |= d_points.size() > before;
						}
			List<RawTri> split = new ArrayList<>();
			for (RawTri t : tris)
				changed |= splitOnEdges(t, split);
			tris = split;
			if (!changed)
				break;
		}
		for (RawTri t : tris) {
			List<InfernoGeom> sources = new ArrayList<>(2);
			sources.add(t.source);
			Point3d c = new Point3d();
			c.add(d_points.get(t.a));
			c.add(d_points.get(t.b));
			c.add(d_points.get(t.c));
			c.scale(1.0 / 3);
			for (int i = 0; i < removable.size(); i++)
				if (inTri2D(c, removable.get(i)) && !sources.contains(removableSrc.get(i)))
					sources.add(removableSrc.get(i));
			d_tris.add(new NavTriangle(t.a, t.b, t.c, sources));
		}
		// Mark the mesh edges along doors and walls
		Map<Long, int[]> meshEdges = new LinkedHashMap<>();
		for (NavTriangle t : d_tris)
			for (int[] e : new int[][] { { t.i1, t.i2 }, { t.i2, t.i3 }, { t.i3, t.i1 } })
				meshEdges.putIfAbsent(((long)Math.min(e[0], e[1]) << 32) | Math.max(e[0], e[1]), e);
		for (Map.Entry<InfernoGeom, List<Point3d[]>> entry : segments.entrySet())
			for (Point3d[] s : entry.getValue())
				for (int[] e : meshEdges.values())
					if (onSegment(d_points.get(e[0]), s) && onSegment(d_points.get(e[1]), s))
						d_edges.add(new MarkedEdge(entry.getKey(), e[0], e[1]));
	}

	/** The edges of the triangles used by one triangle only (the outline of the area). */
	private List<Point3d[]> outline(List<Triangle> tris) {
		Map<Long, Integer> count = new HashMap<>();
		Map<Long, int[]> edges = new LinkedHashMap<>();
		for (Triangle t : tris) {
			int a = point(t.p1), b = point(t.p2), c = point(t.p3);
			for (int[] e : new int[][] { { a, b }, { b, c }, { c, a } }) {
				long k = ((long)Math.min(e[0], e[1]) << 32) | Math.max(e[0], e[1]);
				count.merge(k, 1, Integer::sum);
				edges.putIfAbsent(k, e);
			}
		}
		List<Point3d[]> result = new ArrayList<>();
		for (Map.Entry<Long, int[]> e : edges.entrySet())
			if (count.get(e.getKey()) == 1)
				result.add(new Point3d[] { d_points.get(e.getValue()[0]), d_points.get(e.getValue()[1]) });
		return result;
	}

	/** Drops degenerate triangles and repeats of a triangle (the first one stays). */
	private List<RawTri> dedupe(List<RawTri> tris) {
		Map<List<Integer>, RawTri> seen = new LinkedHashMap<>();
		for (RawTri t : tris) {
			if (t.a == t.b || t.b == t.c || t.a == t.c)
				continue;
			List<Integer> key = new ArrayList<>(List.of(t.a, t.b, t.c));
			key.sort(null);
			seen.putIfAbsent(key, t);
		}
		return new ArrayList<>(seen.values());
	}

	/** Adds the triangle to out, split into several where points lie on its edges; true if it was split. */
	private boolean splitOnEdges(RawTri t, List<RawTri> out) {
		List<Integer> poly = new ArrayList<>();
		int[] corners = { t.a, t.b, t.c };
		for (int k = 0; k < 3; k++) {
			poly.add(corners[k]);
			poly.addAll(pointsOn(corners[k], corners[(k + 1) % 3]));
		}
		if (poly.size() == 3) {
			out.add(t);
			return false;
		}
		// Ear clipping of the convex polygon; its corners are the only strictly convex vertices at first
		Point3d normal = normalOf(t);
		while (poly.size() > 3) {
			int n = poly.size();
			boolean clipped = false;
			for (int i = 0; i < n; i++) {
				int p = poly.get((i + n - 1) % n), c = poly.get(i), q = poly.get((i + 1) % n);
				if (turn(p, c, q, normal) <= 1e-12)
					continue;
				out.add(new RawTri(p, c, q, t.source));
				poly.remove(i);
				clipped = true;
				break;
			}
			if (!clipped)
				return true;
		}
		if (turn(poly.get(0), poly.get(1), poly.get(2), normal) > 1e-12)
			out.add(new RawTri(poly.get(0), poly.get(1), poly.get(2), t.source));
		return true;
	}

	private Point3d normalOf(RawTri t) {
		Point3d a = d_points.get(t.a), b = d_points.get(t.b), c = d_points.get(t.c);
		double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z, vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
		return new Point3d(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
	}

	/** The turn p-c-q along the triangle's normal (positive: the same way as the triangle). */
	private double turn(int p, int c, int q, Point3d n) {
		Point3d a = d_points.get(p), b = d_points.get(c), d = d_points.get(q);
		double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z, vx = d.x - b.x, vy = d.y - b.y, vz = d.z - b.z;
		return (uy * vz - uz * vy) * n.x + (uz * vx - ux * vz) * n.y + (ux * vy - uy * vx) * n.z;
	}

	private static boolean inTri2D(Point3d p, Point3d[] t) {
		double d1 = cross(t[0], t[1], p), d2 = cross(t[1], t[2], p), d3 = cross(t[2], t[0], p);
		boolean neg = d1 < -1e-9 || d2 < -1e-9 || d3 < -1e-9, pos = d1 > 1e-9 || d2 > 1e-9 || d3 > 1e-9;
		double z = (t[0].z + t[1].z + t[2].z) / 3;
		return !(neg && pos) && Math.abs(z - p.z) < 1.0;
	}

	private static double cross(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static boolean onSegment(Point3d p, Point3d[] s) {
		double len2 = s[0].distanceSquared(s[1]);
		if (len2 == 0)
			return p.distance(s[0]) <= ON_EDGE_TOL;
		double t = ((p.x - s[0].x) * (s[1].x - s[0].x) + (p.y - s[0].y) * (s[1].y - s[0].y) + (p.z - s[0].z) * (s[1].z - s[0].z)) / len2;
		if (t < -1e-6 || t > 1 + 1e-6)
			return false;
		Point3d on = new Point3d(s[0].x + t * (s[1].x - s[0].x), s[0].y + t * (s[1].y - s[0].y), s[0].z + t * (s[1].z - s[0].z));
		return on.distance(p) <= ON_EDGE_TOL * 10;
	}
}
