/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A java.awt shape placed in 3D by a local-to-world transform. An Area is a filled face;
 * any other shape is its outline.
 */
public class ShapeGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	public final Shape shape;
	public final Matrix4d lwXform;

	public ShapeGeom(Shape shape, Matrix4d lwXform)
	{
		this.shape = shape;
		this.lwXform = new Matrix4d(lwXform);
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		List<Point3d[]> loops = new ArrayList<>();
		List<Point3d> cur = new ArrayList<>();
		double[] c = new double[6];
		for (PathIterator it = shape.getPathIterator(null, 1e-3); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) { addLoop(loops, cur); cur = new ArrayList<>(); }
			if (type == PathIterator.SEG_CLOSE) { addLoop(loops, cur); cur = new ArrayList<>(); continue; }
			cur.add(Util3D.xform(lwXform, new Point3d(c[0], c[1], 0)));
		}
		addLoop(loops, cur);
		if (shape instanceof Area) {
			if (!loops.isEmpty()) { prims.add(new PolygonGeom(loops.toArray(new Point3d[loops.size()][]))); }
			return prims;
		}
		for (Point3d[] loop : loops) {
			for (int i = 0; i + 1 < loop.length; ++i) { prims.add(new LineSeg(loop[i], loop[i + 1])); }
		}
		return prims;
	}

	private static void addLoop(List<Point3d[]> loops, List<Point3d> pts)
	{
		if (pts.size() > 1) { loops.add(pts.toArray(new Point3d[pts.size()])); }
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		Matrix4d m = ti.getMatrix();
		m.mul(lwXform);
		return new ShapeGeom(shape, m);
	}
}
