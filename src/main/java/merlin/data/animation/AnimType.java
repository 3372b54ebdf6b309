package merlin.data.animation;

import merlin.Intl;

/**
 * When an animation plays: while the occupant stands, moves or turns in place.
 */
public enum AnimType
{
	IDLE(Intl.intl("Idle")),
	MOVE(Intl.intl("Move")),
	PIVOT(Intl.intl("Pivot"));

	public final String displayName;

	AnimType(String displayName)
	{
		this.displayName = displayName;
	}
}
