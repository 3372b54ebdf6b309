/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.PolyOps;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * Base of the flat polygons of this replacement: loops of points, loop 0 the outer boundary
 * (its order gives the normal by the right-hand rule), the others holes (even-odd rule).
 */
abstract class APolygon implements IPolygon
{
	private static final long serialVersionUID = 1L;

	/** The loops (not to be changed). */
	public abstract Point3d[][] loops();

	@Override
	public Plane3d getPlane(boolean ccw)
	{
		Point3d[] outer = loops()[0];
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(outer), ccw);
		// a polygon with no area gets a plane through its first point facing +z
		return plane != null ? plane : new Plane3d(new Vector3d(0, 0, ccw ? 1 : -1), outer[0]);
	}

	@Override
	public Vector3d getNormal(boolean ccw)
	{
		return getPlane(ccw).normal();
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		return loops()[loop][ix];
	}

	@Override
	public Classification classify(Point3d p, double eps)
	{
		PolyOps.Frame f = new PolyOps.Frame(getPlane(true));
		int c = PolyOps.classify(f.x(p), f.y(p), f.toLocal(Arrays.asList(loops())), eps);
		return c > 0 ? Classification.INSIDE : c == 0 ? Classification.BOUNDARY : Classification.OUTSIDE;
	}

	@Override
	public Point3d project(Point3d p)
	{
		PolyOps.Frame f = new PolyOps.Frame(getPlane(true));
		double x = f.x(p), y = f.y(p);
		List<double[]> loops = f.toLocal(Arrays.asList(loops()));
		if (PolyOps.classify(x, y, loops, 0.0) >= 0) { return f.toWorld(x, y); }
		double best = Double.MAX_VALUE, bx = x, by = y;
		for (double[] l : loops) {
			int n = l.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double ax = l[2 * j], ay = l[2 * j + 1], dx = l[2 * i] - ax, dy = l[2 * i + 1] - ay;
				double len2 = dx * dx + dy * dy;
				double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len2));
				double qx = ax + t * dx, qy = ay + t * dy, d = (qx - x) * (qx - x) + (qy - y) * (qy - y);
				if (d < best) { best = d; bx = qx; by = qy; }
			}
		}
		return f.toWorld(bx, by);
	}

	@Override
	public IPolygon toPoly(double error)
	{
		return this;
	}

	@Override
	public void getBoundary(List<ICurve> boundary)
	{
		for (Point3d[] loop : loops()) {
			for (int i = 0; i < loop.length; ++i) { boundary.add(new LineSeg(loop[i], loop[(i + 1) % loop.length])); }
		}
	}

	@Override
	public Mesh triangulate(double error)
	{
		Point3d[][] loops = loops();
		List<Point3d> verts = new ArrayList<>();
		for (Point3d[] loop : loops) { verts.addAll(Arrays.asList(loop)); }
		int[] tris = PolyOps.triangulate(new PolyOps.Frame(getPlane(true)).toLocal(Arrays.asList(loops)));
		return new Mesh(verts.toArray(new Point3d[verts.size()]), tris, (byte)2);
	}

	@Override
	public Pair<Mesh, Boolean> triangulate(double error, boolean ccw)
	{
		Mesh mesh = triangulate(error);
		if (!ccw) {
			int[] ix = mesh.indices.clone();
			for (int i = 0; i < ix.length; i += 3) { int t = ix[i]; ix[i] = ix[i + 2]; ix[i + 2] = t; }
			mesh = new Mesh(mesh.vertices, ix, (byte)2);
		}
		return new Pair<>(mesh, ccw);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (Point3d[] loop : loops()) { aabb.add(new AABox(loop)); }
		return aabb;
	}

	/** The loops with each point transformed. */
	Point3d[][] transformLoops(javax.vecmath.Matrix4d m)
	{
		Point3d[][] loops = loops(), result = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; ++i) {
			result[i] = new Point3d[loops[i].length];
			for (int j = 0; j < loops[i].length; ++j) { result[i][j] = Util3D.xform(m, loops[i][j]); }
		}
		return result;
	}
}
