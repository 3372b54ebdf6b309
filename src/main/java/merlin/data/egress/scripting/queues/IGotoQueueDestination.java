package merlin.data.egress.scripting.queues;

import merlin.data.IMerlinObj;

/**
 * What a Goto Queue action can send occupants to: one queue, or a group of queues among which
 * occupants choose.
 */
public interface IGotoQueueDestination extends IMerlinObj
{
	@Override
	String getName();
}
