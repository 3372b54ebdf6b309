package merlin.mv.gui;

import merlin.geom.Geometry;
import merlin.manip.ATransformManip;

import thunderheadeng.units.UnitPoint3D;

/**
 * A section of a transform tool's panel editing one of the points that give the transform.
 */
class TransformPointPanel extends LocationPanel<ATransformManip>
{
	private static final long serialVersionUID = 1L;

	private final int d_index;

	TransformPointPanel(int index)
	{
		super(0, ATransformManip.TRANSFORM_CHANGED);
		d_index = index;
	}

	@Override
	protected void updateFromProps(ATransformManip props)
	{
		setValue(new UnitPoint3D(props.getPoint(d_index), Geometry.LENGTH_UNIT));
	}

	@Override
	protected void updateToProps(ATransformManip props)
	{
		props.setPoint(d_index, getValue().getPoint3dValue(Geometry.LENGTH_UNIT));
	}
}
