/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import java.text.DecimalFormat;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Formats numbers and unit values for display, e.g. "1.25 m". */
public final class Global
{
	private Global() {}

	/** The number with up to three decimals. */
	public static String format(double val)
	{
		return new DecimalFormat("0.###").format(val);
	}

	/** The number with up to three decimals, followed by the unit. */
	public static String format(double val, Unit unit)
	{
		return withUnit(format(val), unit);
	}

	/** The value in its own unit. */
	public static String format(UnitDouble val)
	{
		return format(val.getValueNoUnit(), val.getUnit());
	}

	/** The value converted to the given unit. */
	public static String format(UnitDouble val, Unit unit)
	{
		return format(val.getValue(unit), unit);
	}

	/** The value in its own unit with the given number of decimals. */
	public static String format(UnitDouble val, int decimals)
	{
		return withUnit(String.format("%." + decimals + "f", val.getValueNoUnit()), val.getUnit());
	}

	private static String withUnit(String num, Unit unit)
	{
		String sym = unit.toString();
		return sym.isEmpty() ? num : num + " " + sym;
	}
}
