package merlin.data;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;

/**
 * Tags the program itself gives occupants during a simulation. Their names are reserved: a user
 * tag of the same name means the predefined one.
 */
public enum PredefTags
{
	SAFE("SAFE", Intl.intl("The occupant is in a refuge area."), true),
	LAST_GOAL_STARTED("LAST_GOAL_STARTED", Intl.intl("The occupant has started the last goal of its behavior."), false);

	/**
	 * Names of all predefined tags.
	 */
	public static final Set<String> NAMES = Stream.of(values()).map(t -> t.name).collect(Collectors.toUnmodifiableSet());

	public final String name;
	public final String desc;
	/**
	 * Whether the tag is reported in the results even when no occupant receives it.
	 */
	public final boolean includeIfUnused;

	PredefTags(String name, String desc, boolean includeIfUnused)
	{
		this.name = name;
		this.desc = desc;
		this.includeIfUnused = includeIfUnused;
	}
}
