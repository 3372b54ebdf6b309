/*
 * Replacement of the non-SI unit constants of an older jscience release, written from the
 * project's calls; the units are those of the served jscience 4.3.1 javax.measure.unit.NonSI.
 */
package org.jscience.physics.units;

/** Units outside the SI that the program uses. */
public final class NonSI
{
	public static final Unit FOOT = new Unit(javax.measure.unit.NonSI.FOOT);
	public static final Unit INCH = new Unit(javax.measure.unit.NonSI.INCH);
	public static final Unit MINUTE = new Unit(javax.measure.unit.NonSI.MINUTE);
	public static final Unit DEGREE_ANGLE = new Unit(javax.measure.unit.NonSI.DEGREE_ANGLE);
	public static final Unit PERCENT = new Unit(javax.measure.unit.NonSI.PERCENT);

	private NonSI() {}
}
