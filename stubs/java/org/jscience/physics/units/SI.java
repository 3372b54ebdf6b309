/*
 * Replacement of the SI unit constants of an older jscience release, written from the project's
 * calls; the units are those of the served jscience 4.3.1 javax.measure.unit.SI.
 */
package org.jscience.physics.units;

/** SI units and prefixes. */
public final class SI
{
	public static final Unit METER = new Unit(javax.measure.unit.SI.METER);
	public static final Unit SECOND = new Unit(javax.measure.unit.SI.SECOND);
	public static final Unit RADIAN = new Unit(javax.measure.unit.SI.RADIAN);

	private SI() {}

	/** The unit a hundredth of the given one. */
	public static Unit CENTI(Unit unit)
	{
		return new Unit(javax.measure.unit.SI.CENTI(unit.getUnit()));
	}

	/** The unit a thousandth of the given one. */
	public static Unit MILLI(Unit unit)
	{
		return new Unit(javax.measure.unit.SI.MILLI(unit.getUnit()));
	}
}
