package inferno.data2;

import merlin.Intl;

/** The tags the simulator itself gives occupants. */
public enum PredefTag {
	EXITED("EXITED", Intl.intl("The occupant left the model through an exit.")),
	REPORT_REFUGE_REACHED("REFUGE_REACHED", Intl.intl("The occupant reached a refuge room.")),
	REPORT_WAITING_UNTIL_END("WAITING_UNTIL_END", Intl.intl("The occupant waits until the end of the simulation.")),
	REMOVED("REMOVED", Intl.intl("The occupant was removed from the simulation."));

	public final String name;
	public final String desc;

	private PredefTag(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	/** Tags that mark an occupant as having completed its evacuation. */
	public boolean isCompletion() {
		return this == EXITED || this == REPORT_REFUGE_REACHED || this == REPORT_WAITING_UNTIL_END;
	}
}
