package inferno.data2.seekarea;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/** A place an occupant holds after a moving goal, until it leaves for its next one. */
public interface ISeekArea extends Serializable {

	/** Gives the place up. */
	void leave(KB kb, OccAgent agent);
}
