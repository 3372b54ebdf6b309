/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A curve whose every sample is the one given value. */
public class ConstantCurve<T extends UnitDouble> implements ICurve<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final T d_val;

	public ConstantCurve(T val)
	{
		d_val = val;
	}

	public T getValue()
	{
		return d_val;
	}

	@Override
	public T getValue(Random rnd)
	{
		return d_val;
	}

	@Override
	public T getMin()
	{
		return d_val;
	}

	@Override
	public T getMax()
	{
		return d_val;
	}

	@Override
	public T getAvg()
	{
		return d_val;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return ACurve.format(d_val, displayUnit);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ConstantCurve && d_val.equals(((ConstantCurve<?>)obj).d_val);
	}

	@Override
	public int hashCode()
	{
		return d_val.hashCode();
	}

	@Override
	public String toString()
	{
		return d_val.toString();
	}
}
