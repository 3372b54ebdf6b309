package common.data;

import merlin.Intl;

/** How an assisting team becomes aware of the occupants that wait for its assistance. */
public enum ClientAwareness {
	ALL(Intl.intl("All"), Intl.intl("The team knows of every occupant waiting for it.")),
	ROOMS(Intl.intl("Rooms"), Intl.intl("The team knows of occupants waiting in the given rooms.")),
	LINE_OF_SIGHT(Intl.intl("Line of Sight"), Intl.intl("The team knows of occupants it can see within the awareness radius."));

	public final String name;
	public final String desc;

	private ClientAwareness(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}
}
