/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** An axis-aligned box as a closed solid of six faces. */
public class AABoxGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	private final AABox d_box;

	public AABoxGeom(AABox box)
	{
		d_box = box;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		for (Point3d[] f : d_box.getFaces()) { prims.add(new Quad(f[0], f[1], f[2], f[3])); }
		return prims;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(d_box);
		return aabb;
	}

	/** The box around the transformed corners. */
	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		javax.vecmath.Matrix4d m = ti.getMatrix();
		AABox box = new AABox();
		for (Point3d[] f : d_box.getFaces()) {
			for (Point3d p : f) { box.add(new AABox(Util3D.xform(m, p))); }
		}
		return new AABoxGeom(box);
	}
}
