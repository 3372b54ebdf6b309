package merlin.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;

/**
 * The settings of the Mirror tool: the selection is mirrored in the vertical plane through the
 * two points of the mirror line.
 */
public class MirrorManip extends ATransformManip
{
	public MirrorManip(MerlinData md)
	{
		super(md, Intl.intl("Mirror"), 2);
	}

	@Override
	protected ITransform getTransform()
	{
		Point3d a = getPoint(0), b = getPoint(1);
		if (Math.hypot(b.x - a.x, b.y - a.y) < 1e-9)
			return null;
		Vector3d normal = new Vector3d(a.y - b.y, b.x - a.x, 0);
		normal.normalize();
		return new MirrorXform(new Plane3d(normal, a));
	}
}
