/*
 * Replacement for the maker's library, written from the project's calls: content comparison for
 * object graphs that may loop. Pairs already under comparison are held in the given set and count
 * as equal.
 */
package thunderheadeng.util;

import java.util.HashSet;

public interface ICyclicSurrogate extends ISurrogate
{
	boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> compared);

	@Override
	default boolean surrogateEquals(Object other)
	{
		return cyclicEquals(other, new HashSet<>());
	}
}
