package merlin.data.egress.agents;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * The occupancy of a room: its area, its occupants and their density.
 */
public class Occupancy
{
	public final IEgressOccupiable room;
	public final UnitDouble area;
	public final int numOccupants;

	public Occupancy(IEgressOccupiable room)
	{
		this.room = room;
		this.area = room.getArea();
		this.numOccupants = room.getOccupants().size();
	}

	/** Occupants per floor area (unit type 3); zero for a room without area. */
	public UnitDouble getDensity()
	{
		double a = area.getValue(SIUS.unit(4));
		return SIUS.newud(a > 0 ? numOccupants / a : 0.0, 3);
	}
}
