/*
 * Stand-in for the renderer's geometry simplification, written from the project's calls: in its
 * plainest working form. The faces of each geometry become triangles whose corners closer than the
 * tolerance are merged into one vertex; triangles left degenerate (collapsed to a line or point)
 * and repeated triangles are dropped. Other primitives (lines, points) are kept as they are.
 */
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.LinkedIdentityHashMap;

public final class SharedGeomSimplifier {
	private SharedGeomSimplifier() {
	}

	/**
	 * vertexTolerance: corners closer than this (in model units) become one vertex.
	 */
	public record Params(double vertexTolerance) {
		public static Params getDefault() {
			return new Params(1e-3);
		}
	}

	/**
	 * A geometry to simplify: the object it belongs to, its node and props, and the transform
	 * placing it in the model.
	 */
	public record InputGeom(Object obj, IGeomNode node, IPropsSrc props, ITransform xform) {
	}

	public record OutputGeom(IGeomNode node, IPropsSrc props) {
	}

	/**
	 * The geometries that changed, with their simplified form, and the triangle counts of all
	 * geometries before and after.
	 */
	public record SimplifyGeometryResults(Map<InputGeom, OutputGeom> simplifiedGeoms, int trianglesBefore,
			int trianglesAfter) {
		public boolean wasSimplified() {
			return !simplifiedGeoms.isEmpty();
		}
	}

	public static SimplifyGeometryResults simplifyAll(Collection<InputGeom> geoms, Params params) {
		Map<InputGeom, OutputGeom> simplified = new LinkedIdentityHashMap<>();
		int[] counts = new int[2];
		for (InputGeom geom : geoms) {
			OutputGeom out = simplify(geom, params.vertexTolerance(), counts);
			if (out != null)
				simplified.put(geom, out);
		}
		return new SimplifyGeometryResults(simplified, counts[0], counts[1]);
	}

	/**
	 * The simplified geometry, or null if nothing changed. Adds the triangle counts before and after
	 * to counts.
	 */
	private static OutputGeom simplify(InputGeom input, double tol, int[] counts) {
		IGeom geom = input.node().flatten().getLocalGeom();
		List<IGeom> prims = new ArrayList<>(geom.explode(new ArrayList<>()));
		List<Triangle> tris = new ArrayList<>();
		List<IPrimProps> triProps = new ArrayList<>();
		List<IGeom> others = new ArrayList<>();
		List<IPrimProps> otherProps = new ArrayList<>();
		for (int ix = 0; ix < prims.size(); ++ix) {
			IPrimProps props = input.props().get(ix);
			if (prims.get(ix) instanceof IFace face) {
				for (Triangle tri : GeomUtil.getTriangles(0.0, face)) {
					tris.add(tri);
					triProps.add(props);
				}
			} else {
				others.add(prims.get(ix));
				otherProps.add(props);
			}
		}

		Welder welder = new Welder(tol);
		Set<Point3d> corners = new HashSet<>();
		Set<List<Integer>> seen = new HashSet<>();
		List<Integer> indices = new ArrayList<>();
		PropsBuilder props = new PropsBuilder();
		for (int t = 0; t < tris.size(); ++t) {
			Triangle tri = tris.get(t);
			int[] ix = { welder.index(tri.p1), welder.index(tri.p2), welder.index(tri.p3) };
			corners.addAll(List.of(tri.p1, tri.p2, tri.p3));
			if (isDegenerate(welder.d_vertices, ix, tol))
				continue;
			int[] sorted = ix.clone();
			Arrays.sort(sorted);
			if (!seen.add(List.of(sorted[0], sorted[1], sorted[2])))
				continue;
			for (int i : ix)
				indices.add(i);
			props.add(triProps.get(t));
		}
		int after = indices.size() / 3;
		counts[0] += tris.size();
		counts[1] += after;
		if (after == tris.size() && welder.d_vertices.size() == corners.size())
			return null;

		List<IGeom> parts = new ArrayList<>();
		parts.add(new Mesh(welder.d_vertices.toArray(new Point3d[0]), indices.stream().mapToInt(Integer::intValue).toArray(),
				(byte) 2));
		parts.addAll(others);
		for (IPrimProps p : otherProps)
			props.add(p);
		IGeom result = parts.size() == 1 ? parts.get(0) : GeomUtil.group(parts);
		return new OutputGeom(GeomNodeUtil.newNode(result), props.finalizeProps());
	}

	/**
	 * True if the triangle's area is no more than that of a sliver tol wide along its longest side.
	 */
	private static boolean isDegenerate(List<Point3d> verts, int[] ix, double tol) {
		if (ix[0] == ix[1] || ix[1] == ix[2] || ix[0] == ix[2])
			return true;
		Point3d a = verts.get(ix[0]), b = verts.get(ix[1]), c = verts.get(ix[2]);
		Vector3d ab = new Vector3d();
		ab.sub(b, a);
		Vector3d ac = new Vector3d();
		ac.sub(c, a);
		Vector3d n = new Vector3d();
		n.cross(ab, ac);
		double longest = Math.max(ab.length(), Math.max(ac.length(), b.distance(c)));
		return n.length() <= tol * longest;
	}

	/**
	 * Merges points closer than the tolerance, looking them up in a grid of cells tol wide.
	 */
	private static class Welder {
		private final double d_tol;
		private final List<Point3d> d_vertices = new ArrayList<>();
		private final Map<List<Long>, List<Integer>> d_cells = new HashMap<>();

		Welder(double tol) {
			d_tol = tol > 0 ? tol : Double.MIN_NORMAL;
		}

		private List<Long> cell(Point3d p, int dx, int dy, int dz) {
			return List.of((long) Math.floor(p.x / d_tol) + dx, (long) Math.floor(p.y / d_tol) + dy,
					(long) Math.floor(p.z / d_tol) + dz);
		}

		int index(Point3d p) {
			for (int dx = -1; dx <= 1; ++dx)
				for (int dy = -1; dy <= 1; ++dy)
					for (int dz = -1; dz <= 1; ++dz)
						for (int ix : d_cells.getOrDefault(cell(p, dx, dy, dz), List.of()))
							if (d_vertices.get(ix).distance(p) <= d_tol)
								return ix;
			d_vertices.add(new Point3d(p));
			d_cells.computeIfAbsent(cell(p, 0, 0, 0), c -> new ArrayList<>()).add(d_vertices.size() - 1);
			return d_vertices.size() - 1;
		}
	}
}
