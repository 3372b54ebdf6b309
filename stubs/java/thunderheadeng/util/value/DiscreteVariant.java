/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;

/** A value that steps to new values at given times; the first entry gives the initial value. */
public class DiscreteVariant<T> implements IVariant<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	/** From time t on, the value is val. */
	public static class Entry<T> implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble t;
		public final T val;

		public Entry(UnitDouble t, T val)
		{
			this.t = t;
			this.val = val;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Entry && t.equals(((Entry<?>)obj).t) && Objects.equals(val, ((Entry<?>)obj).val);
		}

		@Override
		public int hashCode()
		{
			return t.hashCode() * 31 + Objects.hashCode(val);
		}
	}

	private final ArrayList<Entry<T>> d_entries;

	/** The entries, sorted here by time. */
	public DiscreteVariant(List<Entry<T>> entries)
	{
		d_entries = new ArrayList<>(entries);
		d_entries.sort(Comparator.comparing(e -> e.t));
	}

	@Override
	public T getInitialValue()
	{
		return d_entries.isEmpty() ? null : d_entries.get(0).val;
	}

	@Override
	public List<Entry<T>> getDiscreteValues(boolean includeInitial)
	{
		return includeInitial || d_entries.isEmpty() ? new ArrayList<>(d_entries) : new ArrayList<>(d_entries.subList(1, d_entries.size()));
	}

	@Override
	public boolean isAlways(T val)
	{
		return d_entries.stream().allMatch(e -> Objects.equals(e.val, val));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DiscreteVariant && d_entries.equals(((DiscreteVariant<?>)obj).d_entries);
	}

	@Override
	public int hashCode()
	{
		return d_entries.hashCode();
	}
}
