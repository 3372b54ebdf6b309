package merlin.data.egress.agents;

import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.units.UnitDouble;

/**
 * The occupancy of a room: its area and the number of its occupants.
 */
public class Occupancy
{
	public final UnitDouble area;
	public final int numOccupants;

	public Occupancy(IEgressOccupiable room)
	{
		this.area = room.getArea();
		this.numOccupants = room.getOccupants().size();
	}
}
