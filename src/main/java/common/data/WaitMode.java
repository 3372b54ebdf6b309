package common.data;

import merlin.Intl;

/** What a waiting occupant does about others that need to pass it. */
public enum WaitMode {
	AVOID(Intl.intl("Avoid Others"), Intl.intl("The occupant steps aside for occupants that need to pass.")),
	HOLD(Intl.intl("Hold Position"), Intl.intl("The occupant keeps its place while it waits."));

	public final String name;
	public final String desc;

	private WaitMode(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}
}
