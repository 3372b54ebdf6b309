package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

/**
 * A room or door that belongs to an elevator: it is made and deleted with the elevator, never on
 * its own.
 */
public interface IElevatorComp extends IEgressComp
{
}
