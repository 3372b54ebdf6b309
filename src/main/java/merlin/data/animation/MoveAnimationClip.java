package merlin.data.animation;

import thunderheadeng.util.IPropertySet;

/**
 * A clip played while the occupant moves.
 */
public class MoveAnimationClip extends AAnimationClip
{
	private static final long serialVersionUID = 1L;

	public MoveAnimationClip(IPropertySet values)
	{
		super(values);
	}
}
