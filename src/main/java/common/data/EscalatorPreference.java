package common.data;

import merlin.Intl;

/** How an occupant uses escalators and moving walkways (constant-speed components). */
public enum EscalatorPreference {
	STAND_ANYWHERE(Intl.intl("Stand Anywhere"), Intl.intl("Stands and rides at the speed of the walkway.")),
	WALK(Intl.intl("Walk"), Intl.intl("Walks, adding its own speed to the speed of the walkway."));

	public final String name;
	public final String desc;

	private EscalatorPreference(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}
}
