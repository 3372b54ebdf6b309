package merlin.manip;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/**
 * The settings of the Copy/Move tool: the selection is moved from the first point to the second.
 */
public class MoveManip extends ATransformManip
{
	public MoveManip(MerlinData md)
	{
		super(md, Intl.intl("Move"), 2);
	}

	@Override
	protected ITransform getTransform()
	{
		Point3d from = getPoint(0), to = getPoint(1);
		return from.equals(to) ? null : TransformUtil.translate(to.x - from.x, to.y - from.y, to.z - from.z);
	}
}
