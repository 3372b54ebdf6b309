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

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev)
	{
		super(min, max, avg, stdDev);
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
		return formatNormal(Intl.intl("Log-normal: mean %s, std. dev. %s, %s - %s"), displayUnit);
	}
}
