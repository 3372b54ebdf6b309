package merlin.data.animation;

import merlin.Intl;

/**
 * The direction, relative to where it faces, an occupant moves (or turns) in.
 */
public enum AnimDirection
{
	FORWARD(Intl.intl("Forward")),
	BACKWARD(Intl.intl("Backward")),
	LEFT(Intl.intl("Left")),
	RIGHT(Intl.intl("Right"));

	public final String displayName;

	AnimDirection(String displayName)
	{
		this.displayName = displayName;
	}
}
