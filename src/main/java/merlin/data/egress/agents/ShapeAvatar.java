package merlin.data.egress.agents;

import java.io.ObjectStreamException;

import merlin.Intl;

/**
 * The avatar that draws a vehicle as its own shape (a prism of its body polygon) instead of a
 * model file.
 */
public class ShapeAvatar implements IAvatar
{
	static final long serialVersionUID = 1L;

	public static final ShapeAvatar INSTANCE = new ShapeAvatar();

	private ShapeAvatar() {}

	@Override
	public String getName()
	{
		return Intl.intl("<shape>");
	}

	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
