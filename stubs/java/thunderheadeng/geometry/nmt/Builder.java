/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.PolyOps;
import thunderheadeng.geometry.Util3D;

/**
 * Builds a consistent model from faces, segments and vertices that may overlap and cross: every
 * segment is split where it meets another, faces are imprinted with the lines where other faces
 * cross them, and the faces of each plane are cut into the regions of the arrangement of all
 * segments in that plane. A region is a face when input faces cover it; it is part of all their
 * groups. A segment piece is an edge when it bounds a face or comes from a free edge; it is part
 * of the groups of all the segments covering it. Crossing lines are part of the groups of both
 * faces.
 */
final class Builder
{
	static final double EPS = 1e-6;

	static final class InFace
	{
		final Plane3d plane;
		final List<Point3d[]> loops;
		final int[] groups;
		final AABox box = new AABox();
		int group;
		List<double[]> loops2d;

		InFace(Plane3d plane, List<Point3d[]> loops, int[] groups)
		{
			this.plane = plane;
			this.loops = loops;
			this.groups = groups;
			for (Point3d[] l : loops) { box.add(new AABox(l)); }
		}
	}

	static final class InSeg
	{
		final Point3d a, b;
		final int[] groups;
		final boolean free;
		final List<Double> params = new ArrayList<>();
		final List<int[]> paramGroups = new ArrayList<>();

		InSeg(Point3d a, Point3d b, int[] groups, boolean free)
		{
			this.a = a;
			this.b = b;
			this.groups = groups;
			this.free = free;
		}
	}

	private final List<InFace> d_faces = new ArrayList<>();
	private final List<InSeg> d_segs = new ArrayList<>();
	private final List<Point3d> d_pts = new ArrayList<>();
	private final List<int[]> d_ptGroups = new ArrayList<>();
	private final Map<Long, List<Integer>> d_grid = new HashMap<>();

	void addFace(Plane3d plane, List<Point3d[]> loops, int[] groups)
	{
		if (!loops.isEmpty()) { d_faces.add(new InFace(plane, loops, groups)); }
	}

	void addSeg(Point3d a, Point3d b, int[] groups, boolean free)
	{
		if (a.distance(b) > EPS) { d_segs.add(new InSeg(a, b, groups, free)); }
	}

	void addVertex(Point3d p, int[] groups)
	{
		vertex(p, groups);
	}

	private static final double CELL = 1e-5;

	private static long key(long ix, long iy, long iz)
	{
		return ix * 73856093L ^ iy * 19349663L ^ iz * 83492791L;
	}

	/** The id of the vertex at p (within EPS), made when there is none; groups are added to it. */
	private int vertex(Point3d p, int[] groups)
	{
		long ix = (long)Math.floor(p.x / CELL), iy = (long)Math.floor(p.y / CELL), iz = (long)Math.floor(p.z / CELL);
		for (int dx = -1; dx <= 1; ++dx) {
			for (int dy = -1; dy <= 1; ++dy) {
				for (int dz = -1; dz <= 1; ++dz) {
					List<Integer> ids = d_grid.get(key(ix + dx, iy + dy, iz + dz));
					if (ids == null) { continue; }
					for (int id : ids) {
						if (d_pts.get(id).distance(p) <= EPS) {
							d_ptGroups.set(id, NmtUtil.union(d_ptGroups.get(id), groups));
							return id;
						}
					}
				}
			}
		}
		d_pts.add(new Point3d(p));
		d_ptGroups.add(groups);
		d_grid.computeIfAbsent(key(ix, iy, iz), k -> new ArrayList<>()).add(d_pts.size() - 1);
		return d_pts.size() - 1;
	}

	/** A piece of a segment between two vertices. */
	private static final class Atom
	{
		final int v1, v2;
		int[] groups;
		boolean free;
		Edge edge;

		Atom(int v1, int v2, int[] groups, boolean free)
		{
			this.v1 = v1;
			this.v2 = v2;
			this.groups = groups;
			this.free = free;
		}
	}

	/** A side of an atom in a plane's arrangement. */
	private static final class Half
	{
		final int from, to;
		final Atom atom;
		final double angle;
		Half twin;
		boolean done;

		Half(int from, int to, Atom atom, double angle)
		{
			this.from = from;
			this.to = to;
			this.atom = atom;
			this.angle = angle;
		}
	}

	private final Map<Long, Atom> d_atoms = new LinkedHashMap<>();

	/** Builds the model's faces, edges and vertices. */
	void build(List<Face> faces, List<Edge> edges, List<Vertex> verts)
	{
		List<PolyOps.Frame> frames = groupFaces();
		intersectFaces();
		splitSegments();
		for (int g = 0; g < frames.size(); ++g) { buildPlane(g, frames.get(g), faces); }
		for (Atom atom : d_atoms.values()) {
			if (atom.edge == null && !atom.free) { continue; }
			edges.add(edgeObj(atom));
		}
		verts.addAll(d_vertexObjs.values());
	}

	private final Map<Integer, Vertex> d_vertexObjs = new LinkedHashMap<>();

	private Edge edgeObj(Atom atom)
	{
		if (atom.edge == null) {
			Vertex v1 = d_vertexObjs.computeIfAbsent(atom.v1, k -> new Vertex(new Point3d(d_pts.get(k)), d_ptGroups.get(k)));
			Vertex v2 = d_vertexObjs.computeIfAbsent(atom.v2, k -> new Vertex(new Point3d(d_pts.get(k)), d_ptGroups.get(k)));
			atom.edge = new Edge(v1, v2, atom.groups);
		}
		return atom.edge;
	}

	/** Sorts the faces into planes; each plane gets the frame of its first face. */
	private List<PolyOps.Frame> groupFaces()
	{
		List<Plane3d> planes = new ArrayList<>();
		List<PolyOps.Frame> frames = new ArrayList<>();
		for (InFace f : d_faces) {
			f.group = -1;
			for (int g = 0; g < planes.size() && f.group < 0; ++g) {
				if (coplanar(planes.get(g), f)) { f.group = g; }
			}
			if (f.group < 0) {
				f.group = planes.size();
				planes.add(f.plane);
				frames.add(new PolyOps.Frame(f.plane));
			}
			f.loops2d = frames.get(f.group).toLocal(f.loops);
		}
		return frames;
	}

	private static boolean coplanar(Plane3d pl, InFace f)
	{
		if (Math.abs(pl.x * f.plane.x + pl.y * f.plane.y + pl.z * f.plane.z) < 1 - 1e-9) { return false; }
		for (Point3d[] l : f.loops) {
			for (Point3d p : l) {
				if (Math.abs(pl.distance(p)) > EPS) { return false; }
			}
		}
		return true;
	}

	/** Adds the lines where faces of different planes cross (not where both only touch on their boundaries). */
	private void intersectFaces()
	{
		int n = d_faces.size();
		for (int i = 0; i < n; ++i) {
			InFace a = d_faces.get(i);
			for (int j = i + 1; j < n; ++j) {
				InFace b = d_faces.get(j);
				if (a.group == b.group || !a.box.overlaps(b.box, EPS)) { continue; }
				Vector3d na = a.plane.normal(), nb = b.plane.normal();
				Vector3d dir = Util3D.cross(na, nb);
				if (dir.lengthSquared() < 1e-18) { continue; }
				// the point of both planes nearest the origin
				Vector3d p0 = Util3D.cross(dir, na);
				p0.scale(-b.plane.w);
				Vector3d t = Util3D.cross(nb, dir);
				t.scale(-a.plane.w);
				p0.add(t);
				p0.scale(1.0 / dir.lengthSquared());
				Util3D.safeNormalize(dir, 0.0);
				Point3d origin = new Point3d(p0);
				List<double[]> ia = clip(a, origin, dir), ib = clip(b, origin, dir);
				for (double[] sa : ia) {
					for (double[] sb : ib) {
						double t0 = Math.max(sa[0], sb[0]), t1 = Math.min(sa[1], sb[1]);
						if (t1 - t0 <= EPS) { continue; }
						Point3d mid = at(origin, dir, (t0 + t1) / 2);
						if (classify(a, mid) == 0 && classify(b, mid) == 0) { continue; }
						addSeg(at(origin, dir, t0), at(origin, dir, t1), NmtUtil.union(a.groups, b.groups), false);
					}
				}
			}
		}
	}

	private static Point3d at(Point3d origin, Vector3d dir, double t)
	{
		Point3d p = new Point3d(dir);
		p.scaleAdd(t, origin);
		return p;
	}

	private static int classify(InFace f, Point3d p)
	{
		PolyOps.Frame fr = new PolyOps.Frame(f.plane);
		return PolyOps.classify(fr.x(p), fr.y(p), fr.toLocal(f.loops), EPS);
	}

	/** The intervals of the line (through origin, unit dir) in the face. */
	private static List<double[]> clip(InFace f, Point3d origin, Vector3d dir)
	{
		PolyOps.Frame fr = new PolyOps.Frame(f.plane);
		Point3d o2 = at(origin, dir, 1.0);
		double ox = fr.x(origin), oy = fr.y(origin);
		return PolyOps.clipLine(ox, oy, fr.x(o2) - ox, fr.y(o2) - oy, fr.toLocal(f.loops), EPS);
	}

	/** Splits every segment where others meet it and makes the atoms. */
	private void splitSegments()
	{
		List<InSeg> segs = new ArrayList<>(d_segs);
		segs.sort((s1, s2) -> Double.compare(Math.min(s1.a.x, s1.b.x), Math.min(s2.a.x, s2.b.x)));
		for (int i = 0; i < segs.size(); ++i) {
			InSeg s = segs.get(i);
			double maxx = Math.max(s.a.x, s.b.x);
			for (int j = i + 1; j < segs.size(); ++j) {
				InSeg o = segs.get(j);
				if (Math.min(o.a.x, o.b.x) > maxx + EPS) { break; }
				split(s, o);
			}
		}
		for (InSeg s : d_segs) {
			List<double[]> ps = new ArrayList<>();
			ps.add(new double[] { 0, -1 });
			ps.add(new double[] { 1, -1 });
			for (int k = 0; k < s.params.size(); ++k) { ps.add(new double[] { s.params.get(k), k }); }
			ps.sort((p1, p2) -> Double.compare(p1[0], p2[0]));
			int prev = -1;
			for (double[] p : ps) {
				int[] groups = p[1] < 0 ? new int[0] : s.paramGroups.get((int)p[1]);
				int v = vertex(p[0] == 0 ? s.a : p[0] == 1 ? s.b : Util3D.linesegPoint(s.a, s.b, p[0]), groups);
				if (prev >= 0 && v != prev) {
					long key = Math.min(prev, v) * (1L << 32) + Math.max(prev, v);
					Atom atom = d_atoms.get(key);
					if (atom == null) {
						d_atoms.put(key, new Atom(prev, v, s.groups, s.free));
					} else {
						atom.groups = NmtUtil.union(atom.groups, s.groups);
						atom.free |= s.free;
					}
				}
				prev = v;
			}
		}
	}

	/** Adds to each segment the points where the other one meets it. */
	private static void split(InSeg s, InSeg o)
	{
		double ds1 = Inter3D.distSqToNearestPtOnLine(s.a, Util3D.vector(s.a, s.b), o.a);
		double ds2 = Inter3D.distSqToNearestPtOnLine(s.a, Util3D.vector(s.a, s.b), o.b);
		if (ds1 <= EPS * EPS && ds2 <= EPS * EPS) {
			// collinear: each is split at the other's end points
			addParam(s, o.a, o.groups);
			addParam(s, o.b, o.groups);
			addParam(o, s.a, s.groups);
			addParam(o, s.b, s.groups);
			return;
		}
		Point3d p = Inter3D.getLineSegLineSegIntersection(s.a, s.b, o.a, o.b, EPS, 1e-9);
		if (p != null) {
			int[] groups = NmtUtil.union(s.groups, o.groups);
			addParam(s, p, groups);
			addParam(o, p, groups);
		}
	}

	private static void addParam(InSeg s, Point3d p, int[] groups)
	{
		Vector3d d = Util3D.vector(s.a, s.b);
		double len = d.length();
		double t = Util3D.vector(s.a, p).dot(d) / (len * len);
		if (t * len <= EPS || (1 - t) * len <= EPS || Inter3D.distSqToNearestPtOnLineSeg(s.a, s.b, p) > EPS * EPS) { return; }
		s.params.add(t);
		s.paramGroups.add(groups);
	}

	/** Cuts the faces of plane g into the regions of its arrangement. */
	private void buildPlane(int g, PolyOps.Frame frame, List<Face> result)
	{
		List<InFace> faces = new ArrayList<>();
		AABox box = new AABox();
		for (InFace f : d_faces) {
			if (f.group == g) { faces.add(f); box.add(f.box); }
		}
		Map<Integer, List<Half>> out = new HashMap<>();
		Map<Integer, double[]> xy = new HashMap<>();
		for (Atom atom : d_atoms.values()) {
			Point3d p1 = d_pts.get(atom.v1), p2 = d_pts.get(atom.v2);
			if (Math.abs(frame.n.dot(Util3D.vector(frame.o, p1))) > EPS || Math.abs(frame.n.dot(Util3D.vector(frame.o, p2))) > EPS
				|| !new AABox(p1, p2).overlaps(box, EPS)) { continue; }
			double[] c1 = xy.computeIfAbsent(atom.v1, k -> new double[] { frame.x(p1), frame.y(p1) });
			double[] c2 = xy.computeIfAbsent(atom.v2, k -> new double[] { frame.x(p2), frame.y(p2) });
			Half h1 = new Half(atom.v1, atom.v2, atom, Math.atan2(c2[1] - c1[1], c2[0] - c1[0]));
			Half h2 = new Half(atom.v2, atom.v1, atom, Math.atan2(c1[1] - c2[1], c1[0] - c2[0]));
			h1.twin = h2;
			h2.twin = h1;
			out.computeIfAbsent(atom.v1, k -> new ArrayList<>()).add(h1);
			out.computeIfAbsent(atom.v2, k -> new ArrayList<>()).add(h2);
		}
		for (List<Half> hs : out.values()) { hs.sort((h1, h2) -> Double.compare(h1.angle, h2.angle)); }
		// connected components
		Map<Integer, Integer> comp = new HashMap<>();
		for (int v : out.keySet()) {
			if (comp.containsKey(v)) { continue; }
			List<Integer> stack = new ArrayList<>(List.of(v));
			comp.put(v, v);
			while (!stack.isEmpty()) {
				int u = stack.remove(stack.size() - 1);
				for (Half h : out.get(u)) {
					if (comp.putIfAbsent(h.to, v) == null) { stack.add(h.to); }
				}
			}
		}
		// the cycles, each with the region on its left
		List<List<Half>> cycles = new ArrayList<>();
		for (List<Half> hs : out.values()) {
			for (Half start : hs) {
				if (start.done) { continue; }
				List<Half> cycle = new ArrayList<>();
				Half h = start;
				do {
					h.done = true;
					cycle.add(h);
					List<Half> at = out.get(h.to);
					int k = at.indexOf(h.twin);
					h = at.get((k - 1 + at.size()) % at.size());
				} while (h != start && cycle.size() <= 2 * d_atoms.size());
				cycles.add(cycle);
			}
		}
		List<double[]> polys = new ArrayList<>();
		List<Double> areas = new ArrayList<>();
		for (List<Half> c : cycles) {
			double[] poly = new double[c.size() * 2];
			for (int i = 0; i < c.size(); ++i) {
				double[] p = xy.get(c.get(i).from);
				poly[2 * i] = p[0];
				poly[2 * i + 1] = p[1];
			}
			polys.add(poly);
			areas.add(PolyOps.area2(poly));
		}
		// each inner boundary goes to the smallest region of another component around it
		Map<Integer, List<Integer>> holes = new HashMap<>();
		for (int i = 0; i < cycles.size(); ++i) {
			if (areas.get(i) > 0) { continue; }
			double[] q = xy.get(cycles.get(i).get(0).from);
			int ci = comp.get(cycles.get(i).get(0).from), best = -1;
			for (int j = 0; j < cycles.size(); ++j) {
				if (areas.get(j) <= 0 || comp.get(cycles.get(j).get(0).from) == ci
					|| PolyOps.classify(q[0], q[1], Collections.singletonList(polys.get(j)), 0) <= 0) { continue; }
				if (best < 0 || areas.get(j) < areas.get(best)) { best = j; }
			}
			if (best >= 0) { holes.computeIfAbsent(best, k -> new ArrayList<>()).add(i); }
		}
		for (int i = 0; i < cycles.size(); ++i) {
			if (areas.get(i) <= 0) { continue; }
			List<Integer> loopIxs = new ArrayList<>(List.of(i));
			loopIxs.addAll(holes.getOrDefault(i, List.of()));
			List<double[]> loops = new ArrayList<>();
			for (int k : loopIxs) { loops.add(polys.get(k)); }
			double[] p = PolyOps.interiorPoint(loops);
			if (p == null) { continue; }
			int[] groups = null;
			Plane3d plane = null;
			for (InFace f : faces) {
				if (PolyOps.classify(p[0], p[1], f.loops2d, 1e-9) > 0) {
					groups = groups == null ? f.groups : NmtUtil.union(groups, f.groups);
					if (plane == null) { plane = new Plane3d(f.plane.x, f.plane.y, f.plane.z, f.plane.w); }
				}
			}
			if (groups == null) { continue; }
			boolean forward = plane.x * frame.n.x + plane.y * frame.n.y + plane.z * frame.n.z > 0;
			Face face = new Face(plane, groups);
			for (int k : loopIxs) {
				List<Half> c = new ArrayList<>(cycles.get(k));
				if (!forward) {
					Collections.reverse(c);
					c.replaceAll(h -> h.twin);
				}
				FaceLoop loop = new FaceLoop();
				for (Half h : c) {
					Edge edge = edgeObj(h.atom);
					loop.edges.add(new EdgeUse(edge, h.from == h.atom.v1));
					if (!edge.faces.contains(face)) { edge.faces.add(face); }
				}
				face.edgeLoops.add(loop);
			}
			result.add(face);
		}
	}
}
