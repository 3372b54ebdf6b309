package thunderheadeng.util;

import java.util.HashMap;

/**
 * Replacement for the maker's library, written from the project's calls: a pool that hands back
 * one shared instance for each group of equal values.
 */
public class HashPool<T>
{
	private final HashMap<T, T> d_pool = new HashMap<>();

	/** Returns the pooled instance equal to the given value, pooling the value if it is new. */
	public T get(T val)
	{
		if (val == null)
			return null;
		T pooled = d_pool.putIfAbsent(val, val);
		return pooled == null ? val : pooled;
	}
}
