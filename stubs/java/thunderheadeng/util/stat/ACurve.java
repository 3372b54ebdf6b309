/*
 * Part of the replacement of the maker's library, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Global;
import thunderheadeng.units.UnitDouble;

/**
 * The base of the bounded random curves: samples are drawn in the unit of the average and
 * redrawn until they fall within [min, max].
 */
abstract class ACurve implements ICurve<UnitDouble>, Serializable
{
	private static final long serialVersionUID = 1L;
	private static final int MAX_DRAWS = 1000;

	protected final UnitDouble d_min, d_max, d_avg;
	/** The standard deviation of the normal curves; null for the uniform one. */
	protected final UnitDouble d_stdDev;

	protected ACurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev)
	{
		d_min = min;
		d_max = max;
		d_avg = avg;
		d_stdDev = stdDev;
	}

	/** One unbounded draw of the distribution, in the unit of the average. */
	protected abstract double draw(Random rnd);

	@Override
	public UnitDouble getValue(Random rnd)
	{
		Unit u = d_avg.getUnit();
		double lo = d_min.getValue(u), hi = d_max.getValue(u);
		for (int i = 0; i < MAX_DRAWS; i++) {
			double v = draw(rnd);
			if (v >= lo && v <= hi) return new UnitDouble(v, u);
		}
		// the bounds hold almost none of the distribution: take the nearest bound
		return new UnitDouble(Math.min(hi, Math.max(lo, d_avg.getValueNoUnit())), u);
	}

	@Override
	public UnitDouble getMin()
	{
		return d_min;
	}

	@Override
	public UnitDouble getMax()
	{
		return d_max;
	}

	@Override
	public UnitDouble getAvg()
	{
		return d_avg;
	}

	@Override
	public boolean isConstant()
	{
		return d_min.compareTo(d_max) == 0;
	}

	protected static String format(UnitDouble val, Function<Unit, Unit> displayUnit)
	{
		return Global.format(val, displayUnit.apply(val.getUnit()));
	}

	/** The text of a normal curve with its mean, standard deviation, min and max put in. */
	protected String formatNormal(String text, Function<Unit, Unit> displayUnit)
	{
		return String.format(text, format(d_avg, displayUnit), format(d_stdDev, displayUnit), format(d_min, displayUnit), format(d_max, displayUnit));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass()) return false;
		ACurve c = (ACurve)obj;
		return d_min.equals(c.d_min) && d_max.equals(c.d_max) && d_avg.equals(c.d_avg) && Objects.equals(d_stdDev, c.d_stdDev);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getClass(), d_min, d_max, d_avg, d_stdDev);
	}

	@Override
	public String toString()
	{
		return format(Function.identity());
	}
}
