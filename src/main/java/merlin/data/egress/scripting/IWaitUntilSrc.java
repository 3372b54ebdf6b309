package merlin.data.egress.scripting;

import java.io.Serializable;

import inferno.data2.ai.IEventTime;

/**
 * The time a Wait Until action waits for.
 */
public interface IWaitUntilSrc extends Serializable
{
	/** The simulator's form of the time. */
	IEventTime toSim();
}
