/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Values drawn with chances proportional to the weights they are given. */
public class InfiniteUrn<T> implements IUrn<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	/** A value and its weight. */
	public static class Entry<T> implements Serializable
	{
		private static final long serialVersionUID = 1L;

		final T val;
		final double weight;

		Entry(T val, double weight)
		{
			this.val = val;
			this.weight = weight;
		}
	}

	private final List<Entry<T>> d_entries = new ArrayList<>();

	/** The single value, with weight 1. */
	public InfiniteUrn(T val)
	{
		d_entries.add(new Entry<>(val, 1.0));
	}

	public InfiniteUrn(Map<T, Double> weights)
	{
		weights.forEach((v, w) -> d_entries.add(new Entry<>(v, w)));
	}

	/** A value drawn at random by weight; null when no value has a positive weight. */
	@Override
	public T getValue(Random rnd)
	{
		double total = 0.0;
		for (Entry<T> e : d_entries)
			total += Math.max(0.0, e.weight);
		if (total <= 0.0) return null;
		double r = rnd.nextDouble() * total;
		T last = null;
		for (Entry<T> e : d_entries) {
			if (e.weight <= 0.0) continue;
			last = e.val;
			r -= e.weight;
			if (r < 0.0) return e.val;
		}
		return last;
	}

	@Override
	public Map<T, Double> getWeights()
	{
		Map<T, Double> weights = new LinkedHashMap<>();
		for (Entry<T> e : d_entries)
			weights.merge(e.val, e.weight, Double::sum);
		return weights;
	}

	/**
	 * Older files could hold values of weight zero: they are dropped, or, when every weight is
	 * zero, all values get the same chance. Returns this urn when nothing needs fixing.
	 */
	public IUrn<T> fixZeroWeights()
	{
		Map<T, Double> weights = getWeights();
		if (!weights.containsValue(0.0)) return this;
		Map<T, Double> fixed = new LinkedHashMap<>();
		weights.forEach((v, w) -> { if (w > 0.0) fixed.put(v, w); });
		if (fixed.isEmpty()) weights.keySet().forEach(v -> fixed.put(v, 1.0));
		return new InfiniteUrn<>(fixed);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof InfiniteUrn && getWeights().equals(((InfiniteUrn<?>)obj).getWeights());
	}

	@Override
	public int hashCode()
	{
		return getWeights().hashCode();
	}

	@Override
	public String toString()
	{
		return format2(String::valueOf);
	}
}
