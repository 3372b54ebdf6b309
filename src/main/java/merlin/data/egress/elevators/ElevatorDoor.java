package merlin.data.egress.elevators;

import merlin.data.IMerlinObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.PropertyDefs;

/**
 * A door between an elevator's room at one level and the room of the floor at that level; made
 * from a door of the room the elevator was made from.
 */
public class ElevatorDoor extends EgressDoor implements IElevatorComp
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<ElevatorDoor> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ElevatorDoor.class, null, EgressDoor.PROP_TYPES);

	/** A copy of the door's shape (joining no rooms yet), delay, flow rate and state. */
	public ElevatorDoor(EgressDoor door)
	{
		super(door.getName(), new DoorGeom(null, null, door.getEdge1(), door.getEdge2(), door.getBoundary(), door.getDoorGeom().d_dirVec, false));
		set(EgressDoor.WAIT_TIME, door.get(EgressDoor.WAIT_TIME));
		set(IEgressConnector.FLOWRATE, door.get(IEgressConnector.FLOWRATE));
		setState(door.getState());
	}

	@Override
	public ElevatorDoor clone()
	{
		return (ElevatorDoor) super.clone();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
