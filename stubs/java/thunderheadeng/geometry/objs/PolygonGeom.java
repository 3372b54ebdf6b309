/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Internal to this replacement: a polygon with any number of loops (see PolyUtil.newPoly). */
class PolygonGeom extends APolygon
{
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	PolygonGeom(Point3d[][] loops)
	{
		d_loops = loops;
	}

	@Override
	public Point3d[][] loops() { return d_loops; }

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		return ti.isIdentity() ? this : new PolygonGeom(transformLoops(ti.getMatrix()));
	}
}
