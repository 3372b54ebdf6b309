/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.PolyOps;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The closed solid swept by a polygon along a vector; faces face outwards. */
public class ExtrudedPoly implements IGeom
{
	private static final long serialVersionUID = 1L;

	private final IPolygon d_base;
	private final Vector3d d_extrusion;

	public ExtrudedPoly(IPolygon base, Vector3d extrusion)
	{
		d_base = base;
		d_extrusion = new Vector3d(extrusion);
	}

	/** Base cap, far cap, then one side quad per boundary edge. */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		Point3d[][] loops = PolyUtil.getLoops(d_base, false).clone();
		// holes run against the outer loop
		PolyOps.Frame frame = new PolyOps.Frame(d_base.getPlane(true));
		for (int i = 1; i < loops.length; ++i) {
			if (PolyOps.area2(frame.toLocal(Collections.singletonList(loops[i])).get(0)) > 0) {
				loops[i] = reversed(new Point3d[][] { loops[i] })[0];
			}
		}
		boolean alongNormal = d_base.getNormal(true).dot(d_extrusion) > 0;
		Point3d[][] far = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; ++i) {
			far[i] = new Point3d[loops[i].length];
			for (int j = 0; j < loops[i].length; ++j) { far[i][j] = Util3D.add(loops[i][j], d_extrusion); }
		}
		prims.add(new PolygonGeom(alongNormal ? reversed(loops) : loops));
		prims.add(new PolygonGeom(alongNormal ? far : reversed(far)));
		for (int i = 0; i < loops.length; ++i) {
			int n = loops[i].length;
			for (int j = 0; j < n; ++j) {
				int k = (j + 1) % n;
				prims.add(alongNormal ? new Quad(loops[i][j], loops[i][k], far[i][k], far[i][j])
					: new Quad(loops[i][k], loops[i][j], far[i][j], far[i][k]));
			}
		}
		return prims;
	}

	private static Point3d[][] reversed(Point3d[][] loops)
	{
		Point3d[][] result = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; ++i) {
			int n = loops[i].length;
			result[i] = new Point3d[n];
			for (int j = 0; j < n; ++j) { result[i][j] = loops[i][n - 1 - j]; }
		}
		return result;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity()) { return this; }
		return new ExtrudedPoly((IPolygon)d_base.transform(ti, options), Util3D.xform(ti.getMatrix(), d_extrusion));
	}
}
