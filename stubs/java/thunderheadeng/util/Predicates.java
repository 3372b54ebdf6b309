/*
 * Replacement for the maker's library, written from the project's calls: shared constant
 * predicates, which callers recognise by identity to skip needless tests.
 */
package thunderheadeng.util;

import java.util.function.Predicate;

public class Predicates
{
	private static final Predicate<Object> ALWAYS_TRUE = new Const(true);
	private static final Predicate<Object> ALWAYS_FALSE = new Const(false);

	/** A constant predicate, which stays the shared instance when read back from a stream. */
	private static final class Const implements Predicate<Object>, java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		private final boolean d_val;

		Const(boolean val)
		{
			d_val = val;
		}

		@Override
		public boolean test(Object obj)
		{
			return d_val;
		}

		private Object readResolve()
		{
			return d_val ? ALWAYS_TRUE : ALWAYS_FALSE;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue()
	{
		return (Predicate<T>)ALWAYS_TRUE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse()
	{
		return (Predicate<T>)ALWAYS_FALSE;
	}

	/** Whether the predicate is the shared always-true one. */
	public static boolean alwaysTrue(Predicate<?> test)
	{
		return test == ALWAYS_TRUE;
	}

	/** Whether the predicate is the shared always-false one. */
	public static boolean alwaysFalse(Predicate<?> test)
	{
		return test == ALWAYS_FALSE;
	}

	/** Both tests; a constant test is folded away. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b)
	{
		if (alwaysFalse(a) || alwaysFalse(b))
			return alwaysFalse();
		if (alwaysTrue(a))
			return (Predicate<T>)b;
		if (alwaysTrue(b))
			return (Predicate<T>)a;
		return t -> a.test(t) && b.test(t);
	}
}
