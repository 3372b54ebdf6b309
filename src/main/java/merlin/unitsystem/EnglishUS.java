/*
 * Maps unit types to English units for the display of values. Types it does not list are answered
 * by SIUS.
 */
package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The English unit system (feet, feet per minute, persons per minute...).
 */
public class EnglishUS extends UnitSystem
{
	/**
	 * The one shared instance; the private constructor keeps it the only one.
	 */
	private static final EnglishUS s_instance = new EnglishUS();

	private EnglishUS() {}

	public static EnglishUS getInstance()
	{
		return s_instance;
	}

	public static Unit unit(int unitType)
	{
		Unit pers = SIUS.PERS;
		// Types without a case here, such as 7 to 11, fall to default and take whatever unit
		// SIUS.unit gives.
		switch (unitType)
		{
		case 0: return NonSI.FOOT;
		case 1: return SI.SECOND;
		case 2: return NonSI.FOOT.pow(2).divide(pers);
		case 3: return pers.divide(NonSI.FOOT.pow(2));
		case 4: return NonSI.FOOT.pow(2);
		case 5: return NonSI.FOOT.divide(NonSI.MINUTE);
		case 6: return NonSI.INCH;
		case 12: return pers.divide(NonSI.MINUTE).divide(NonSI.FOOT);
		case 13: return pers.divide(NonSI.MINUTE);
		default: return SIUS.unit(unitType);
		}
	}

	@Override
	public Unit getUnit(int unitType)
	{
		// Delegating to the static unit keeps the instance and static lookups identical.
		return unit(unitType);
	}

	@Override
	public String getSystemName()
	{
		return "English";
	}
}
