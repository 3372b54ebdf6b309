/*
 * Replacement for the maker's library, written from the project's calls: accepts instances of any
 * of the given types.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

public class TypeFilter<T> implements Predicate<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Class<?>[] d_types;

	public TypeFilter(Class<?>... types)
	{
		d_types = types;
	}

	@Override
	public boolean test(T obj)
	{
		for (Class<?> type : d_types)
			if (type.isInstance(obj))
				return true;
		return false;
	}
}
