/*
 * Replacement of the maker's library interface, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A continuous distribution of a unit value, bounded by its minimum and maximum. */
public interface ICurve<T extends UnitDouble> extends IDistributedVal<T>
{
	/** A sample, within [min, max]. */
	@Override
	T getValue(Random rnd);

	T getMin();

	T getMax();

	T getAvg();

	/** True when every sample is the same value. */
	boolean isConstant();

	/** A description for display, with values in the display unit that displayUnit gives for their unit. */
	String format(Function<Unit, Unit> displayUnit);
}
