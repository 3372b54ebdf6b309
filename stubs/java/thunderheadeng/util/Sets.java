/*
 * Replacement for the maker's library, written from the project's calls: sets made from arrays.
 */
package thunderheadeng.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Sets
{
	@SafeVarargs
	public static <T> Set<T> fromArrayHS(T... items)
	{
		Set<T> result = new HashSet<>();
		Collections.addAll(result, items);
		return result;
	}

	/** An identity set of the items. */
	@SafeVarargs
	public static <T> Set<T> fromArrayIHS(T... items)
	{
		Set<T> result = new IdentityHashSet<>();
		Collections.addAll(result, items);
		return result;
	}

	/** A set of the items in their order. */
	@SafeVarargs
	public static <T> Set<T> fromArrayLHS(T... items)
	{
		Set<T> result = new LinkedHashSet<>();
		Collections.addAll(result, items);
		return result;
	}

	/** A new set of the set's items followed by the given ones, in order. */
	@SafeVarargs
	public static <T> Set<T> appendLHS(Set<? extends T> set, T... items)
	{
		Set<T> result = new LinkedHashSet<>(set);
		Collections.addAll(result, items);
		return result;
	}
}
