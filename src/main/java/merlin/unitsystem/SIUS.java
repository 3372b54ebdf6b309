package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The SI unit system (metres, seconds, persons per square metre...).
 */
public class SIUS extends UnitSystem
{
	private static final SIUS s_instance = new SIUS();

	/**
	 * The unit counting persons; its label is localized.
	 */
	static final Unit PERS = Unit.ONE.alternate(Intl.intl("pers"));

	private SIUS() {}

	public static SIUS getInstance()
	{
		return s_instance;
	}

	public static Unit unit(int unitType)
	{
		switch (unitType)
		{
		case 0: return SI.METER;
		case 1: return SI.SECOND;
		case 2: return SI.METER.pow(2).divide(PERS);
		case 3: return PERS.divide(SI.METER.pow(2));
		case 4: return SI.METER.pow(2);
		case 5: return SI.METER.divide(SI.SECOND);
		case 6: return SI.CENTI(SI.METER);
		case 7: return NonSI.DEGREE_ANGLE;
		case 9: return PERS;
		case 10: return NonSI.PERCENT;
		case 11: return Unit.ONE;
		case 12: return PERS.divide(SI.SECOND).divide(SI.METER);
		case 13: return PERS.divide(SI.SECOND);
		case 14: return NonSI.DEGREE_ANGLE.divide(SI.SECOND);
		case 15: return NonSI.PERCENT.divide(SI.SECOND);
		default: throw new IllegalArgumentException("Unknown unit type " + unitType);
		}
	}

	/**
	 * A value in the SI unit of the given unit type.
	 */
	public static UnitDouble newud(double val, int unitType)
	{
		return new UnitDouble(val, unit(unitType));
	}

	@Override
	public Unit getUnit(int unitType)
	{
		return unit(unitType);
	}

	@Override
	public String getSystemName()
	{
		return "SI";
	}
}
