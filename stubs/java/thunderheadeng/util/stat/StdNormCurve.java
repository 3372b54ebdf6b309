/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.units.UnitDouble;

/** A normal distribution of the given mean and standard deviation, cut off at min and max. */
public class StdNormCurve extends ACurve
{
	private static final long serialVersionUID = 1L;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev)
	{
		super(min, max, avg, stdDev);
	}

	public UnitDouble getStdDev()
	{
		return d_stdDev;
	}

	@Override
	protected double draw(Random rnd)
	{
		return d_avg.getValueNoUnit() + rnd.nextGaussian() * d_stdDev.getValue(d_avg.getUnit());
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return formatNormal(Intl.intl("Normal: mean %s, std. dev. %s, %s - %s"), displayUnit);
	}
}
