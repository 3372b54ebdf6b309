package merlin.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.units.UnitDouble;

/**
 * The settings of the Rotate tool: the selection is rotated about the vertical axis through the
 * centre by the angle (counterclockwise seen from above). In the view, the centre is clicked,
 * then a point and the point it is to be turned to.
 */
public class RotateManip extends ATransformManip
{
	private UnitDouble d_angle = new UnitDouble(0, Geometry.ANGLE_UNIT);
	private Point3d d_from = null;

	public RotateManip(MerlinData md)
	{
		super(md, Intl.intl("Rotate"), 1);
	}

	public UnitDouble getAngle()
	{
		return d_angle;
	}

	public void setAngle(UnitDouble angle)
	{
		d_angle = angle;
		firePropChanged(TRANSFORM_CHANGED);
	}

	@Override
	protected int getNumClicks()
	{
		return 3;
	}

	@Override
	protected void click(int index, Point3d p)
	{
		Point3d c = getPoint(0);
		if (index == 0)
		{
			d_angle = new UnitDouble(0, Geometry.ANGLE_UNIT);
			super.click(index, p);
		}
		else if (index == 1)
			d_from = p;
		else
			setAngle(new UnitDouble(Math.atan2(p.y - c.y, p.x - c.x) - Math.atan2(d_from.y - c.y, d_from.x - c.x), Geometry.ANGLE_UNIT));
	}

	@Override
	protected ITransform getTransform()
	{
		return d_angle.getValue(Geometry.ANGLE_UNIT) == 0 ? null
				: new RotateXform(getPoint(0), new Vector3d(0, 0, 1), d_angle.getValue(Geometry.ANGLE_UNIT));
	}
}
