package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/**
 * A destination that cannot be reached; gives the error reported for the object that starts there.
 */
public interface IUnreachable
{
	SimError getError(IMerlinObj source);
}
