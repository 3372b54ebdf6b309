package merlin.data.animation;

import thunderheadeng.util.IPropertySet;

/**
 * A clip played while the occupant turns in place.
 */
public class PivotAnimationClip extends AAnimationClip
{
	private static final long serialVersionUID = 1L;

	public PivotAnimationClip(IPropertySet values)
	{
		super(values);
	}
}
