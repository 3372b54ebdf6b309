package merlin.data.egress.agents;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * A number of occupants for a room: a fixed count or one that follows the room's area.
 */
public interface IOccCount extends Serializable
{
	/** The number of occupants for a room of the given floor area. */
	int getCount(UnitDouble roomArea);
}
