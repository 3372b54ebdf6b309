package merlin.unitsystem;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;

/**
 * A system of display units (SI or English). Each kind of quantity has an int unit type:
 * 0 length, 1 time, 2 area per person, 3 density, 4 area, 5 speed, 6 short length, 7 angle,
 * 9 persons, 10 percent, 11 unitless, 12 specific flow, 13 flow, 14 angular speed,
 * 15 rate of a fraction.
 */
public abstract class UnitSystem
{
	/**
	 * The name stored in the preferences for this system.
	 */
	public abstract String getSystemName();

	/**
	 * The display unit of the given unit type in this system.
	 */
	public abstract Unit getUnit(int unitType);

	public Unit getLength()
	{
		return getUnit(0);
	}

	/**
	 * The unit system of the running program, SI when there is none.
	 */
	public static UnitSystem current()
	{
		Application app = Application.getApp();
		UnitSystem us = app instanceof MerlinApp mapp && mapp.getData() != null ? mapp.getUnitSystem() : null;
		return us != null ? us : SIUS.getInstance();
	}

	/**
	 * A unit source for the given unit type: when live, it follows every later change of the
	 * unit system; otherwise it keeps the unit of the current system.
	 */
	public static IUnitSrc getType(int unitType, boolean live)
	{
		return live ? new MerlinUnitType(unitType) : new ConstantUnitSrc(current().getUnit(unitType));
	}

	@Override
	public String toString()
	{
		return getSystemName();
	}
}
