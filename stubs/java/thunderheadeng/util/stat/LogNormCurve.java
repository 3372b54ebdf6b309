/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.units.UnitDouble;

/**
 * A log-normal distribution whose values have the given mean and standard deviation, cut off at
 * min and max.
 */
public class LogNormCurve extends ACurve
{
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_stdDev;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev)
	{
		super(min, max, avg);
		d_stdDev = stdDev;
	}

	public UnitDouble getStdDev()
	{
		return d_stdDev;
	}

	/** exp(N(mu, sigma)) with mu and sigma chosen so the values' mean and deviation are avg and stdDev. */
	@Override
	protected double draw(Random rnd)
	{
		double mean = d_avg.getValueNoUnit();
		double sd = d_stdDev.getValue(d_avg.getUnit());
		double sigma2 = Math.log(1.0 + sd * sd / (mean * mean));
		double mu = Math.log(mean) - 0.5 * sigma2;
		return Math.exp(mu + Math.sqrt(sigma2) * rnd.nextGaussian());
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return String.format(Intl.intl("Log-normal: mean %s, std. dev. %s, %s - %s"), format(d_avg, displayUnit),
		                     format(d_stdDev, displayUnit), format(d_min, displayUnit), format(d_max, displayUnit));
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && d_stdDev.equals(((LogNormCurve)obj).d_stdDev);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + d_stdDev.hashCode();
	}
}
