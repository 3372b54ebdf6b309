/*
 * Replacement for the maker's library, written from the project's calls: a set of objects (kept
 * by identity, in order) that answers questions about the types of its members.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

public class SetMetrics implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/** Chooses members and casts them to T. */
	@FunctionalInterface
	public interface IFilter<T>
	{
		boolean accept(Object obj);
	}

	/** Chooses the members of a type. */
	public static class DefFilter<T> implements IFilter<T>
	{
		private final Class<T> d_type;

		public DefFilter(Class<T> type)
		{
			d_type = type;
		}

		@Override
		public boolean accept(Object obj)
		{
			return d_type.isInstance(obj);
		}
	}

	private LinkedIdentityHashSet<Object> d_objs = new LinkedIdentityHashSet<>();

	public boolean add(Object obj)
	{
		return d_objs.add(obj);
	}

	public boolean remove(Object obj)
	{
		return d_objs.remove(obj);
	}

	public boolean contains(Object obj)
	{
		return d_objs.contains(obj);
	}

	/** Whether a member of the type passes the test. */
	public <T> boolean containsAny(Class<T> type, Predicate<? super T> test)
	{
		for (Object o : d_objs)
			if (type.isInstance(o) && test.test(type.cast(o)))
				return true;
		return false;
	}

	public <T> Set<T> filter(Class<T> type)
	{
		return filter(new DefFilter<>(type));
	}

	/** The members of any of the types. */
	@SafeVarargs
	public final <T> Set<T> filter(Class<? extends T>... types)
	{
		return filter(obj -> isOfType(obj, types));
	}

	@SuppressWarnings("unchecked")
	public <T> Set<T> filter(IFilter<T> filter)
	{
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : d_objs)
			if (filter.accept(o))
				result.add((T)o);
		return result;
	}

	/** All the members. */
	public Collection<Object> flatten()
	{
		return Collections.unmodifiableCollection(d_objs);
	}

	/** The number of members of any of the types. */
	public int getNum(Class<?>... types)
	{
		int n = 0;
		for (Object o : d_objs)
			if (isOfType(o, types))
				n++;
		return n;
	}

	public boolean isEmpty()
	{
		return d_objs.isEmpty();
	}

	public <T> boolean isEmpty(IFilter<T> filter)
	{
		for (Object o : d_objs)
			if (filter.accept(o))
				return false;
		return true;
	}

	/** Whether every member is of one of the types. */
	public boolean isExclusive(Class<?>... types)
	{
		for (Object o : d_objs)
			if (!isOfType(o, types))
				return false;
		return true;
	}

	/** The objects that are members of one set but not of the other. */
	public Set<Object> difference(SetMetrics other)
	{
		Set<Object> result = new LinkedIdentityHashSet<>();
		for (Object o : d_objs)
			if (!other.d_objs.contains(o))
				result.add(o);
		for (Object o : other.d_objs)
			if (!d_objs.contains(o))
				result.add(o);
		return result;
	}

	private static boolean isOfType(Object obj, Class<?>[] types)
	{
		for (Class<?> t : types)
			if (t.isInstance(obj))
				return true;
		return false;
	}

	@Override
	public SetMetrics clone()
	{
		SetMetrics copy = new SetMetrics();
		copy.d_objs = new LinkedIdentityHashSet<>(d_objs);
		return copy;
	}

	@Override
	public String toString()
	{
		return d_objs.toString();
	}
}
