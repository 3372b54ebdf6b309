/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Global;

/**
 * An immutable double value with its unit. Values convert between compatible units; arithmetic
 * and comparisons convert the other operand into this value's unit.
 */
public class UnitDouble implements Comparable<UnitDouble>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit)
	{
		d_value = value;
		d_unit = unit;
	}

	/**
	 * Converts a value from one unit to another.
	 * @throws javax.measure.converter.ConversionException if the units are not compatible
	 */
	public static double convert(double value, Unit from, Unit to)
	{
		return from.equals(to) ? value : from.getConverterTo(to).convert(value);
	}

	/** The value in the given unit. */
	public double getValue(Unit unit)
	{
		return convert(d_value, d_unit, unit);
	}

	/** The value in the given unit. */
	public double get(Unit unit)
	{
		return getValue(unit);
	}

	/** The stored number, in this value's own unit. */
	public double getRawValue()
	{
		return d_value;
	}

	/** The stored number, in this value's own unit. */
	public double getValueNoUnit()
	{
		return d_value;
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/** The same quantity expressed in the given unit. */
	public UnitDouble convert(Unit unit)
	{
		return new UnitDouble(getValue(unit), unit);
	}

	/** The sum, in this value's unit. */
	public UnitDouble add(UnitDouble other)
	{
		return new UnitDouble(d_value + other.getValue(d_unit), d_unit);
	}

	/** The difference, in this value's unit. */
	public UnitDouble sub(UnitDouble other)
	{
		return new UnitDouble(d_value - other.getValue(d_unit), d_unit);
	}

	/** The value with its sign changed, in this value's unit. */
	public UnitDouble negate()
	{
		return new UnitDouble(-d_value, d_unit);
	}

	public UnitDouble scale(double factor)
	{
		return new UnitDouble(d_value * factor, d_unit);
	}

	/** True when this value exceeds the other by more than eps (in this value's unit). */
	public boolean gt(UnitDouble other, double eps)
	{
		return d_value - other.getValue(d_unit) > eps;
	}

	/** True when the two quantities differ by at most eps (in this value's unit). */
	public boolean epsilonEquals(UnitDouble other, double eps)
	{
		return other != null && Math.abs(d_value - other.getValue(d_unit)) <= eps;
	}

	@Override
	public int compareTo(UnitDouble other)
	{
		return Double.compare(d_value, other.getValue(d_unit));
	}

	/** Equal when the number and the unit are the same. */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof UnitDouble)) return false;
		UnitDouble ud = (UnitDouble)obj;
		return Double.compare(d_value, ud.d_value) == 0 && d_unit.equals(ud.d_unit);
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(d_value) * 31 + d_unit.hashCode();
	}

	/** The value and its unit, e.g. "1.5 m". */
	@Override
	public String toString()
	{
		return Global.format(this);
	}
}
