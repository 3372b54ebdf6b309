package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * Generates names for new occupants.
 */
public interface IOccNameGen extends Serializable
{
	/**
	 * The next name. When peek is true the name is returned without being used up.
	 */
	String nextName(boolean peek);

	/** Starts the sequence over. */
	void reset();
}
