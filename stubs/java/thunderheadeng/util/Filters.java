/*
 * Replacement for the maker's library, written from the project's calls: predicates that accept
 * or reject given objects (by identity, or by the given collection's membership) or given types.
 * They can be saved with the data that holds them.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Arrays;
import java.util.function.Predicate;

public class Filters
{
	@SafeVarargs
	public static <T> Predicate<T> accept(T... objs)
	{
		return new Among<>(Arrays.asList(objs), true, true);
	}

	public static <T> Predicate<T> accept(Collection<? extends T> objs)
	{
		return new Among<>(objs, false, true);
	}

	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs)
	{
		return new Among<>(Arrays.asList(objs), true, false);
	}

	public static <T> Predicate<T> reject(Collection<? extends T> objs)
	{
		return new Among<>(objs, false, false);
	}

	/** Accepts instances of any of the types, or everything when no type is given. */
	public static <T> Predicate<T> acceptAll(Class<?>... types)
	{
		return types.length == 0 ? Predicates.alwaysTrue() : new TypeFilter<>(types);
	}

	/** Rejects instances of any of the types, or everything when no type is given. */
	public static <T> Predicate<T> rejectAll(Class<?>... types)
	{
		if (types.length == 0)
			return Predicates.alwaysFalse();
		TypeFilter<T> filter = new TypeFilter<>(types);
		return (Predicate<T> & Serializable)t -> !filter.test(t);
	}

	public static <T> Predicate<T> alwaysFalse()
	{
		return Predicates.alwaysFalse();
	}

	/** Whether an object is among the given ones, compared by identity or by the collection. */
	private record Among<T>(Collection<?> objs, boolean identity, boolean accept) implements Predicate<T>, Serializable
	{
		@Override
		public boolean test(T obj)
		{
			boolean in = identity ? objs.stream().anyMatch(o -> o == obj) : objs.contains(obj);
			return in == accept;
		}
	}
}
