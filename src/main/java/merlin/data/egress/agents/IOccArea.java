package merlin.data.egress.agents;

import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * An occupant load given as floor area per occupant; a room holds its area divided by it.
 */
public interface IOccArea extends IOccCount
{
	/** The floor area per occupant (unit type 2). */
	UnitDouble getArea();

	@Override
	default int getCount(UnitDouble roomArea)
	{
		double perOcc = getArea().getValue(SIUS.unit(2));
		if (perOcc <= 0) return 0;
		return (int) Math.floor(roomArea.getValue(SIUS.unit(4)) / perOcc + 1e-9);
	}
}
