package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * Where a destination action sends occupants; used to check that they can get there.
 */
public interface IDestination
{
	/** The problem of reaching this destination from the given component, or null if it is reachable. */
	IUnreachable getUnreachable(IEgressComp source);

	/** The components occupants are in when they have reached the destination. */
	Collection<? extends IEgressComp> getExitComponents();
}
