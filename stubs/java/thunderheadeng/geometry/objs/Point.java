/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A point primitive at loc. */
public class Point implements IPrimitive
{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc)
	{
		this.loc = loc;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(new AABox(loc));
		return aabb;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		return new Point(Util3D.xform(ti.getMatrix(), loc));
	}
}
