/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.value;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** A value that never changes. */
public class ConstVariant<T> implements IVariant<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final T d_val;

	public ConstVariant(T val)
	{
		d_val = val;
	}

	@Override
	public T getInitialValue()
	{
		return d_val;
	}

	@Override
	public List<DiscreteVariant.Entry<T>> getDiscreteValues(boolean includeInitial)
	{
		return includeInitial ? List.of(new DiscreteVariant.Entry<>(new UnitDouble(0.0, SI.SECOND), d_val)) : List.of();
	}

	@Override
	public boolean isAlways(T val)
	{
		return Objects.equals(d_val, val);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ConstVariant && Objects.equals(d_val, ((ConstVariant<?>)obj).d_val);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_val);
	}
}
