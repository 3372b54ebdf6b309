/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.PolyOps;
import thunderheadeng.geometry.objs.transform.ITransform;

/**
 * A non-manifold model of flat faces, straight edges and vertices, each part of groups (int
 * ids). Whatever is added or merged is imprinted on what is there: edges are split where they
 * meet, faces are split along the edges and the crossing faces that lie in them, and faces that
 * overlap become one face per region, part of the groups of all of them (see Builder). The
 * imprint runs when the model is next read.
 */
public class Model implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/** The faces, edges and vertices of one group. */
	public static class Group implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final List<Face> faces = new ArrayList<>();
		public final List<Edge> edges = new ArrayList<>();
		public final List<Vertex> verts = new ArrayList<>();
	}

	private transient List<Face> d_faces = new ArrayList<>();
	private transient List<Edge> d_edges = new ArrayList<>();
	private transient List<Vertex> d_verts = new ArrayList<>();
	/** Additions not yet imprinted. */
	private transient List<Consumer<Builder>> d_pending = new ArrayList<>();

	public Model() { }

	private void resolve()
	{
		if (d_pending.isEmpty()) { return; }
		Builder b = new Builder();
		feed(b);
		for (Consumer<Builder> p : d_pending) { p.accept(b); }
		d_pending = new ArrayList<>();
		d_faces = new ArrayList<>();
		d_edges = new ArrayList<>();
		d_verts = new ArrayList<>();
		b.build(d_faces, d_edges, d_verts);
	}

	@Override
	public Model clone()
	{
		resolve();
		Model m = new Model();
		Map<Vertex, Vertex> vmap = new IdentityHashMap<>();
		for (Vertex v : d_verts) {
			Vertex c = new Vertex(new Point3d(v.loc), v.groups);
			vmap.put(v, c);
			m.d_verts.add(c);
		}
		Map<Edge, Edge> emap = new IdentityHashMap<>();
		for (Edge e : d_edges) {
			Edge c = new Edge(vmap.get(e.v1), vmap.get(e.v2), e.groups);
			emap.put(e, c);
			m.d_edges.add(c);
		}
		for (Face f : d_faces) {
			Face c = new Face(new Plane3d(f.plane.x, f.plane.y, f.plane.z, f.plane.w), f.groups);
			for (FaceLoop loop : f.edgeLoops) {
				FaceLoop cl = new FaceLoop();
				for (EdgeUse eu : loop.edges) {
					Edge ce = emap.get(eu.edge);
					cl.edges.add(new EdgeUse(ce, eu.forward()));
					if (!ce.faces.contains(c)) { ce.faces.add(c); }
				}
				c.edgeLoops.add(cl);
			}
			m.d_faces.add(c);
		}
		return m;
	}

	/** Gives the builder this model's vertices, edges and faces. */
	private void feed(Builder b)
	{
		for (Vertex v : d_verts) { b.addVertex(v.loc, v.groups); }
		for (Edge e : d_edges) { b.addSeg(e.v1.loc, e.v2.loc, e.groups, e.faces.isEmpty()); }
		for (Face f : d_faces) { b.addFace(f.plane, f.pointLoops(), f.groups); }
	}

	/** Imprints a copy of other's faces, edges and vertices on this model. */
	public void merge(Model other)
	{
		d_pending.add(other.clone()::feed);
	}

	/** The curve as straight pieces (a curved one in 16). */
	private static List<Point3d> points(IParametric3D curve)
	{
		int n = curve.isLinear() ? 1 : 16;
		List<Point3d> pts = new ArrayList<>(n + 1);
		for (int i = 0; i <= n; ++i) { pts.add(curve.get(i / (double)n)); }
		return pts;
	}

	/** Adds a free edge in group groupid (imprinted on the faces it lies in). */
	public void addEdge(int groupid, IParametric3D curve)
	{
		List<Point3d> pts = points(curve);
		int[] groups = { groupid };
		d_pending.add(b -> {
			for (int i = 0; i + 1 < pts.size(); ++i) {
				b.addVertex(pts.get(i), groups);
				b.addVertex(pts.get(i + 1), groups);
				b.addSeg(pts.get(i), pts.get(i + 1), groups, true);
			}
		});
	}

	public void addEdges(int groupid, Collection<? extends IParametric3D> curves)
	{
		for (IParametric3D c : curves) { addEdge(groupid, c); }
	}

	/**
	 * Adds a face in plane bounded by the curves, given in any order and direction: each loop
	 * starts with the first curve left and goes on with the next curve that meets its end (the
	 * curves of a loop given in order keep it). The face, its edges and its vertices are in group
	 * groupid. False when the loops do not close or bound no area.
	 */
	public boolean addFace(int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary)
	{
		List<List<Point3d>> pieces = new ArrayList<>(), loops = new ArrayList<>();
		for (IParametric3D c : boundary) { pieces.add(points(c)); }
		while (!pieces.isEmpty()) {
			List<Point3d> cur = new ArrayList<>(pieces.remove(0));
			loops.add(cur);
			while (cur.get(0).distance(cur.get(cur.size() - 1)) > Builder.EPS) {
				Point3d end = cur.get(cur.size() - 1);
				int next = 0;
				while (next < pieces.size() && pieces.get(next).get(0).distance(end) > Builder.EPS
						&& pieces.get(next).get(pieces.get(next).size() - 1).distance(end) > Builder.EPS) { ++next; }
				if (next == pieces.size()) { return false; }
				List<Point3d> piece = new ArrayList<>(pieces.remove(next));
				if (piece.get(0).distance(end) > Builder.EPS) { Collections.reverse(piece); }
				cur.addAll(piece.subList(1, piece.size()));
			}
		}
		Point3d[][] arr = new Point3d[loops.size()][];
		for (int i = 0; i < arr.length; ++i) {
			List<Point3d> l = loops.get(i);
			arr[i] = l.subList(0, l.size() - 1).toArray(new Point3d[0]);
		}
		int[] groups = { groupid };
		return addPolygonFace(plane, arr, groups, List.of(), List.of());
	}

	/** Adds a face with one loop; the face, its edges and vertices are in group groupid. */
	public boolean addPolygonFace(int groupid, Plane3d plane, Point3d... pts)
	{
		int[] groups = { groupid };
		return addPolygonFace(plane, new Point3d[][] { pts }, groups, List.of(), List.of());
	}

	/**
	 * Adds a face with the given loops. Its edges, numbered loop after loop, get the groups of
	 * edgeGroups, its vertices those of vertGroups; where a list runs short, faceGroups.
	 */
	public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] faceGroups, List<int[]> edgeGroups, List<int[]> vertGroups)
	{
		if (plane == null) { return false; }
		List<Point3d[]> clean = new ArrayList<>();
		for (Point3d[] loop : loops) {
			List<Point3d> pts = new ArrayList<>();
			for (Point3d p : loop) {
				if (pts.isEmpty() || pts.get(pts.size() - 1).distance(p) > Builder.EPS) { pts.add(new Point3d(p)); }
			}
			while (pts.size() > 1 && pts.get(0).distance(pts.get(pts.size() - 1)) <= Builder.EPS) { pts.remove(pts.size() - 1); }
			if (pts.size() > 2) { clean.add(pts.toArray(new Point3d[0])); }
		}
		if (clean.isEmpty()) { return false; }
		PolyOps.Frame frame = new PolyOps.Frame(plane);
		if (PolyOps.interiorPoint(frame.toLocal(clean)) == null) { return false; }
		d_pending.add(b -> {
			int k = 0;
			for (Point3d[] loop : clean) {
				for (int i = 0; i < loop.length; ++i, ++k) {
					b.addVertex(loop[i], k < vertGroups.size() ? vertGroups.get(k) : faceGroups);
					b.addSeg(loop[i], loop[(i + 1) % loop.length], k < edgeGroups.size() ? edgeGroups.get(k) : faceGroups, false);
				}
			}
			b.addFace(plane, clean, faceGroups);
		});
		return true;
	}

	/** 1 inside the closed surface, 0 on a face, -1 outside. */
	int classify(Point3d p)
	{
		resolve();
		for (Face f : d_faces) {
			if (Math.abs(f.plane.distance(p)) <= Builder.EPS && classify(f, p, Builder.EPS) >= 0) { return 0; }
		}
		Vector3d[] dirs = { new Vector3d(0.5773, 0.5774, 0.5775), new Vector3d(-0.3112, 0.6543, -0.6893), new Vector3d(0.8017, -0.5421, 0.2517) };
		int votes = 0, tries = 0;
		for (Vector3d d : dirs) {
			int crossings = 0;
			boolean clean = true;
			for (Face f : d_faces) {
				double den = f.plane.x * d.x + f.plane.y * d.y + f.plane.z * d.z;
				if (Math.abs(den) < 1e-12) { continue; }
				double t = -f.plane.distance(p) / den;
				if (t <= 0) { continue; }
				Point3d q = new Point3d(d);
				q.scaleAdd(t, p);
				int c = classify(f, q, 1e-9);
				if (c == 0) { clean = false; break; }
				if (c > 0) { ++crossings; }
			}
			if (clean) { return crossings % 2 == 1 ? 1 : -1; }
			++tries;
			votes += crossings % 2;
		}
		return votes * 2 > tries ? 1 : -1;
	}

	private static int classify(Face f, Point3d p, double eps)
	{
		PolyOps.Frame frame = new PolyOps.Frame(f.plane);
		return PolyOps.classify(frame.x(p), frame.y(p), frame.toLocal(f.pointLoops()), eps);
	}

	/** True when p is inside the closed surface of the model or on one of its faces. */
	public boolean contains(Point3d p)
	{
		return classify(p) >= 0;
	}

	/** A face that p lies on, or null. */
	public Face findFace(Point3d p)
	{
		resolve();
		for (Face f : d_faces) {
			if (Math.abs(f.plane.distance(p)) <= 1e-5 && classify(f, p, 1e-5) >= 0) { return f; }
		}
		return null;
	}

	/** A point inside the face (not on its boundary), or null for a face with no area. */
	public Point3d findPointInFace(Face face)
	{
		PolyOps.Frame frame = new PolyOps.Frame(face.plane);
		double[] p = PolyOps.interiorPoint(frame.toLocal(face.pointLoops()));
		return p == null ? null : frame.toWorld(p[0], p[1]);
	}

	/** Removes the face; then its edges left with no face (delEdges) and unused vertices (delVerts). */
	public void deleteFace(Face face, boolean delEdges, boolean delVerts)
	{
		resolve();
		if (!d_faces.remove(face)) { return; }
		for (FaceLoop loop : face.edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				eu.edge.faces.remove(face);
				if (delEdges && eu.edge.faces.isEmpty()) { d_edges.remove(eu.edge); }
			}
		}
		if (delVerts) { removeUnusedVerts(); }
	}

	/** Removes the edge and the faces it bounds; then unused vertices (delVerts). */
	public void deleteEdge(Edge edge, boolean delVerts)
	{
		resolve();
		for (Face f : new ArrayList<>(edge.faces)) { deleteFace(f, false, false); }
		d_edges.remove(edge);
		if (delVerts) { removeUnusedVerts(); }
	}

	private void removeUnusedVerts()
	{
		Set<Vertex> used = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
		for (Edge e : d_edges) { used.add(e.v1); used.add(e.v2); }
		d_verts.removeIf(v -> !used.contains(v));
	}

	/** Applies the matrix to every vertex and recomputes the face planes. */
	public void transform(ITransform xform, Matrix4d matrix)
	{
		resolve();
		for (Vertex v : d_verts) { matrix.transform(v.loc); }
		for (Face f : d_faces) { f.calcPlane(); }
	}

	public AABox getBoundingBox()
	{
		resolve();
		AABox box = new AABox();
		for (Vertex v : d_verts) { box.add(new AABox(v.loc)); }
		return box;
	}

	public Collection<Face> getFaces()
	{
		resolve();
		return new ArrayList<>(d_faces);
	}

	public Collection<Face> getFaces(int groupid)
	{
		return getFaces(f -> f.partOfGroup(groupid));
	}

	public Collection<Face> getFaces(Predicate<Face> test)
	{
		resolve();
		List<Face> result = new ArrayList<>();
		for (Face f : d_faces) {
			if (test.test(f)) { result.add(f); }
		}
		return result;
	}

	public Collection<Edge> getEdges()
	{
		resolve();
		return new ArrayList<>(d_edges);
	}

	public Collection<Edge> getEdges(int groupid)
	{
		resolve();
		return inGroup(d_edges, groupid);
	}

	public Collection<Vertex> getVerts()
	{
		resolve();
		return new ArrayList<>(d_verts);
	}

	public Collection<Vertex> getVerts(int groupid)
	{
		resolve();
		return inGroup(d_verts, groupid);
	}

	private static <T extends AModelObj> List<T> inGroup(List<T> objs, int groupid)
	{
		List<T> result = new ArrayList<>();
		for (T o : objs) {
			if (o.partOfGroup(groupid)) { result.add(o); }
		}
		return result;
	}

	/** The faces, edges and vertices (each as asked) in group groupid. */
	public Group getGroup(int groupid, boolean faces, boolean edges, boolean verts)
	{
		Group g = new Group();
		if (faces) { g.faces.addAll(getFaces(groupid)); }
		if (edges) { g.edges.addAll(getEdges(groupid)); }
		if (verts) { g.verts.addAll(getVerts(groupid)); }
		return g;
	}

	/** Written flat (vertex and edge numbers), so large models need no deep recursion. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		resolve();
		out.defaultWriteObject();
		Map<Vertex, Integer> vix = new IdentityHashMap<>();
		out.writeInt(d_verts.size());
		for (Vertex v : d_verts) {
			vix.put(v, vix.size());
			out.writeDouble(v.loc.x);
			out.writeDouble(v.loc.y);
			out.writeDouble(v.loc.z);
			out.writeObject(v.groups);
		}
		Map<Edge, Integer> eix = new IdentityHashMap<>();
		out.writeInt(d_edges.size());
		for (Edge e : d_edges) {
			eix.put(e, eix.size());
			out.writeInt(vix.get(e.v1));
			out.writeInt(vix.get(e.v2));
			out.writeObject(e.groups);
		}
		out.writeInt(d_faces.size());
		for (Face f : d_faces) {
			out.writeObject(new double[] { f.plane.x, f.plane.y, f.plane.z, f.plane.w });
			out.writeObject(f.groups);
			out.writeInt(f.edgeLoops.size());
			for (FaceLoop loop : f.edgeLoops) {
				int[] uses = new int[loop.edges.size()];
				for (int i = 0; i < uses.length; ++i) {
					EdgeUse eu = loop.edges.get(i);
					uses[i] = eu.forward() ? eix.get(eu.edge) : -1 - eix.get(eu.edge);
				}
				out.writeObject(uses);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_faces = new ArrayList<>();
		d_edges = new ArrayList<>();
		d_verts = new ArrayList<>();
		d_pending = new ArrayList<>();
		for (int i = 0, n = in.readInt(); i < n; ++i) {
			Point3d p = new Point3d(in.readDouble(), in.readDouble(), in.readDouble());
			d_verts.add(new Vertex(p, (int[])in.readObject()));
		}
		for (int i = 0, n = in.readInt(); i < n; ++i) {
			Vertex v1 = d_verts.get(in.readInt()), v2 = d_verts.get(in.readInt());
			d_edges.add(new Edge(v1, v2, (int[])in.readObject()));
		}
		for (int i = 0, n = in.readInt(); i < n; ++i) {
			double[] pl = (double[])in.readObject();
			Face f = new Face(new Plane3d(pl[0], pl[1], pl[2], pl[3]), (int[])in.readObject());
			for (int k = 0, nl = in.readInt(); k < nl; ++k) {
				FaceLoop loop = new FaceLoop();
				for (int u : (int[])in.readObject()) {
					Edge e = d_edges.get(u >= 0 ? u : -1 - u);
					loop.edges.add(new EdgeUse(e, u >= 0));
					if (!e.faces.contains(f)) { e.faces.add(f); }
				}
				f.edgeLoops.add(loop);
			}
			d_faces.add(f);
		}
	}
}
