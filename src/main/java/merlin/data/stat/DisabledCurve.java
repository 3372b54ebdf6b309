/*
 * Gives a curve that is constant at zero in the unit it was made with. Every sample, bound and
 * average is that same value, and its text is the localized "Disabled" whatever the display unit.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;
import java.util.function.Function;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

/**
 * A distribution standing for a setting that is off (e.g. no social distance): every sample is
 * 0, and it shows as "Disabled".
 */
public class DisabledCurve implements ICurve<UnitDouble>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * This one zero is returned by every getter. Its unit takes part in equals and hashCode, so
	 * two disabled curves in different units are not equal.
	 */
	private final UnitDouble d_zero;

	public DisabledCurve(Unit unit)
	{
		d_zero = new UnitDouble(0.0, unit);
	}

	@Override
	public UnitDouble getValue(Random rnd)
	{
		// The random source is never read; every draw is identical.
		return d_zero;
	}

	@Override
	public UnitDouble getMin()
	{
		return d_zero;
	}

	@Override
	public UnitDouble getMax()
	{
		return d_zero;
	}

	@Override
	public UnitDouble getAvg()
	{
		return d_zero;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return Intl.intl("Disabled");
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DisabledCurve c && d_zero.equals(c.d_zero);
	}

	@Override
	public int hashCode()
	{
		return d_zero.hashCode();
	}

	@Override
	public String toString()
	{
		return format(Function.identity());
	}
}
