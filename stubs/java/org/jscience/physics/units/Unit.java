/*
 * Replacement of the unit class of an older jscience release, written from the project's calls.
 * The unit arithmetic and the conversions are handed on to the served jscience 4.3.1
 * javax.measure.unit classes.
 */
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/**
 * A unit of measure: wraps a javax.measure unit, so units multiply, divide and convert as there.
 */
public class Unit implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The dimensionless unit. */
	public static final Unit ONE = new Unit(javax.measure.unit.Unit.ONE);

	private final javax.measure.unit.Unit<?> d_unit;

	Unit(javax.measure.unit.Unit<?> unit)
	{
		d_unit = unit;
	}

	javax.measure.unit.Unit<?> getUnit()
	{
		return d_unit;
	}

	/**
	 * The unit of the symbol, e.g. "cm" or "m/s".
	 * @throws IllegalArgumentException if the symbol is not a unit's
	 */
	public static Unit valueOf(CharSequence symbol)
	{
		return new Unit(javax.measure.unit.Unit.valueOf(symbol));
	}

	public Unit pow(int n)
	{
		return new Unit(d_unit.pow(n));
	}

	public Unit divide(Unit that)
	{
		return new Unit(d_unit.divide(that.d_unit));
	}

	/** A unit of the same dimension under its own symbol, e.g. ONE.alternate("pers"). */
	public Unit alternate(String symbol)
	{
		return new Unit(d_unit.alternate(symbol));
	}

	/**
	 * The converter of values in this unit to values in the given unit.
	 * @throws javax.measure.converter.ConversionException if the units are not compatible
	 */
	public UnitConverter getConverterTo(Unit that)
	{
		return d_unit.getConverterTo(that.d_unit);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Unit && d_unit.equals(((Unit)obj).d_unit);
	}

	@Override
	public int hashCode()
	{
		return d_unit.hashCode();
	}

	@Override
	public String toString()
	{
		return d_unit.toString();
	}
}
