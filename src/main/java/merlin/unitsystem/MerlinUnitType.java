package merlin.unitsystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/**
 * A unit source for one unit type that answers with the unit of the unit system in use at the
 * time it is asked, so displays follow a change of unit system.
 */
public class MerlinUnitType implements IUnitSrc
{
	private final int d_unitType;

	public MerlinUnitType(int unitType)
	{
		d_unitType = unitType;
	}

	@Override
	public Unit getUnit()
	{
		return UnitSystem.current().getUnit(d_unitType);
	}
}
