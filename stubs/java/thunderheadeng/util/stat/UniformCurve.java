/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.units.UnitDouble;

/** Values spread evenly between min and max. */
public class UniformCurve extends ACurve
{
	private static final long serialVersionUID = 1L;

	public UniformCurve(UnitDouble min, UnitDouble max)
	{
		super(min, max, min.add(max).scale(0.5), null);
	}

	@Override
	protected double draw(Random rnd)
	{
		Unit u = d_avg.getUnit();
		double lo = d_min.getValue(u), hi = d_max.getValue(u);
		return lo + rnd.nextDouble() * (hi - lo);
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return String.format(Intl.intl("Uniform: %s - %s"), format(d_min, displayUnit), format(d_max, displayUnit));
	}
}
