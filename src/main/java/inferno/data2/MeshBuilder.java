package inferno.data2;

import inferno.sim.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Assembles the navigation mesh from indexed triangles of the walkable floor and the marked edges
 * (doors, exit doors, walls), and reports the problems it finds.
 */
public class MeshBuilder {

	/** Something the builder was given, named in error reports. */
	public static abstract class MObj {
	}

	public static class MTri extends MObj {
		final ANode node;
		final Tri.Terrain terrain;
		final int i1, i2, i3;
		int index = -1;

		MTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3) {
			this.node = node;
			this.terrain = terrain;
			this.i1 = i1;
			this.i2 = i2;
			this.i3 = i3;
		}
	}

	private static enum EdgeKind { DOOR, EXIT_DOOR, BOUNDARY }

	public static class MEdge extends MObj {
		final ANode node;
		final EdgeKind kind;
		final int i, j;

		MEdge(ANode node, EdgeKind kind, int i, int j) {
			this.node = node;
			this.kind = kind;
			this.i = i;
			this.j = j;
		}
	}

	public static enum ErrorLevel { LIGHT, MODERATE, CRITICAL }

	public static class Error {
		public final ErrorLevel level;
		public final String msg;
		public final String fix;
		public final List<MObj> offendingObjs;

		public Error(ErrorLevel level, String msg, String fix, List<MObj> offendingObjs) {
			this.level = level;
			this.msg = msg;
			this.fix = fix;
			this.offendingObjs = offendingObjs;
		}
	}

	private final List<Point3d> d_points;
	private final List<MTri> d_tris = new ArrayList<>();
	private final List<MEdge> d_edges = new ArrayList<>();
	private final Map<Long, List<MTri>> d_edgeTris = new HashMap<>();

	public MeshBuilder(List<Point3d> points) {
		d_points = points;
	}

	private static long key(int i, int j) {
		return ((long)Math.min(i, j) << 32) | Math.max(i, j);
	}

	/**
	 * Adds a floor triangle of the node. Triangles that are vertical or degenerate seen from above,
	 * or repeat a triangle already added, are refused (null). Clockwise triangles are turned. The
	 * texture coordinates (uv) are for the results' look, which the simulation does not keep.
	 */
	public MTri addTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3, Point2f[] uv) {
		if (i1 == i2 || i2 == i3 || i1 == i3)
			return null;
		double a2 = Mesh.cross2D(d_points.get(i1), d_points.get(i2), d_points.get(i3));
		if (Math.abs(a2) < 1e-9)
			return null;
		if (a2 < 0) {
			int t = i2;
			i2 = i3;
			i3 = t;
		}
		for (MTri other : d_edgeTris.getOrDefault(key(i1, i2), Collections.emptyList()))
			if (sameSet(other, i1, i2, i3))
				return null;
		MTri t = new MTri(node, terrain, i1, i2, i3);
		d_tris.add(t);
		for (long k : new long[] { key(i1, i2), key(i2, i3), key(i3, i1) })
			d_edgeTris.computeIfAbsent(k, x -> new ArrayList<>(2)).add(t);
		return t;
	}

	private static boolean sameSet(MTri t, int a, int b, int c) {
		List<Integer> l = List.of(t.i1, t.i2, t.i3);
		return l.contains(a) && l.contains(b) && l.contains(c);
	}

	public MEdge addDoorEdge(ANode node, int i, int j) {
		return addEdge(new MEdge(node, EdgeKind.DOOR, i, j));
	}

	public MEdge addExitDoorEdge(ANode node, int i, int j) {
		return addEdge(new MEdge(node, EdgeKind.EXIT_DOOR, i, j));
	}

	public MEdge addBoundaryEdge(int i, int j) {
		return addEdge(new MEdge(null, EdgeKind.BOUNDARY, i, j));
	}

	private MEdge addEdge(MEdge e) {
		if (e.i == e.j)
			return null;
		d_edges.add(e);
		return e;
	}

	/** The triangles that have the edge. */
	public Collection<MTri> getAdjTris(MEdge e) {
		return d_edgeTris.getOrDefault(key(e.i, e.j), Collections.emptyList());
	}

	/** The index of each accepted triangle in the finished mesh's triangle array. */
	public ToIntFunction<MTri> getTriIndexes() {
		return t -> t.index;
	}

	/**
	 * Builds the mesh, links the triangles and door edges to their nodes and adds the problems
	 * found to errors (lengths in messages in the given unit).
	 */
	public Mesh finish(Param params, List<Error> errors, IUnitSrc lengthUnit) {
		Map<Integer, Mesh.Vertex> verts = new HashMap<>();
		List<Mesh.Vertex> vertList = new ArrayList<>();
		Tri[] tris = new Tri[d_tris.size()];
		Map<Long, WingedEdge> edges = new HashMap<>();
		List<WingedEdge> edgeList = new ArrayList<>();
		for (int n = 0; n < tris.length; n++) {
			MTri mt = d_tris.get(n);
			int[] ix = { mt.i1, mt.i2, mt.i3 };
			Mesh.Vertex[] v = new Mesh.Vertex[3];
			for (int k = 0; k < 3; k++)
				v[k] = verts.computeIfAbsent(ix[k], i -> {
					Mesh.Vertex nv = new Mesh.Vertex(vertList.size(), new Point3d(d_points.get(i)));
					vertList.add(nv);
					return nv;
				});
			Tri t = new Tri(n, mt.node, mt.terrain, v[0], v[1], v[2]);
			tris[n] = t;
			mt.index = n;
			for (int k = 0; k < 3; k++) {
				long key = key(ix[k], ix[(k + 1) % 3]);
				WingedEdge e = edges.get(key);
				if (e == null) {
					e = new WingedEdge(v[k], v[(k + 1) % 3]);
					e.t1 = t;
					edges.put(key, e);
					edgeList.add(e);
				} else if (e.t2 == null) {
					e.t2 = t;
				} else {
					// A third triangle on one edge: it gets a separate edge of its own.
					errors.add(new Error(ErrorLevel.MODERATE, String.format("Overlapping geometry at %s.", format(e.midpoint(), lengthUnit)),
							"Check for overlapping rooms or stairs.", new ArrayList<>(d_edgeTris.getOrDefault(key, Collections.emptyList()))));
					e = new WingedEdge(v[k], v[(k + 1) % 3]);
					e.t1 = t;
					edgeList.add(e);
				}
				t.edges[k] = e;
			}
			if (mt.node != null)
				mt.node.addTri(t);
		}
		for (MEdge me : d_edges) {
			WingedEdge e = edges.get(key(me.i, me.j));
			if (e == null) {
				if (me.kind != EdgeKind.BOUNDARY)
					errors.add(new Error(ErrorLevel.LIGHT, String.format("A door edge at %s does not lie on the floor of a room.",
							format(d_points.get(me.i), lengthUnit)), "Check that the door touches the rooms it connects.", List.of(me)));
				continue;
			}
			switch (me.kind) {
				case DOOR:
				case EXIT_DOOR:
					if (e.door != null && e.door != me.node)
						continue;
					e.door = me.node;
					e.exit = e.t2 == null;
					if (me.kind == EdgeKind.DOOR && e.t2 == null)
						errors.add(new Error(ErrorLevel.LIGHT, String.format("A door at %s touches only one room.", format(e.midpoint(), lengthUnit)),
								"Check that the door touches the rooms it connects.", List.of(me)));
					break;
				case BOUNDARY:
					e.boundary = true;
					break;
			}
		}
		for (WingedEdge e : edgeList) {
			if (e.t2 == null && !e.exit)
				e.boundary = true;
			if (e.door != null)
				e.door.addDoorEdge(e);
		}
		return new Mesh(vertList.toArray(new Mesh.Vertex[0]), tris, edgeList);
	}

	private static String format(Point3d p, IUnitSrc unit) {
		UnitDouble x = new UnitDouble(p.x, SI.METER), y = new UnitDouble(p.y, SI.METER), z = new UnitDouble(p.z, SI.METER);
		return String.format("(%.2f, %.2f, %.2f) %s", x.getValue(unit.getUnit()), y.getValue(unit.getUnit()), z.getValue(unit.getUnit()), unit.getUnit());
	}
}
