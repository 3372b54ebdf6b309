package merlin.data.animation;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * A clip played while the occupant stands.
 */
public class IdleAnimationClip extends AAnimationClip
{
	private static final long serialVersionUID = 1L;

	public IdleAnimationClip(IPropertySet values)
	{
		super(values);
	}

	/**
	 * The values of the clip of a new animation: no file yet.
	 */
	public static IPropertySet getDefaults()
	{
		return new PropertySet();
	}
}
