/*
 * Replacement for the maker's library, written from the project's calls: collection, tolerance,
 * reflection and small helpers.
 */
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class theUtil
{
	/** Modifiers of the members that getAllDeclaredMembers collects. */
	public static final int PUBLIC_FINAL = Modifier.PUBLIC | Modifier.FINAL;

	private static final Random s_random = new Random();

//----------------------------------------
// Collections

	public static <T> IFilteredCollection<T> filter(Collection<? extends T> coll, Predicate<? super T> test)
	{
		Filtered<T> result = new Filtered<>(new ArrayList<>());
		for (T t : coll)
			if (test.test(t))
				result.d_items.add(t);
		result.d_exclusive = result.size() == coll.size();
		return result;
	}

	public static <S, T> IFilteredCollection<T> filter(Collection<S> coll, Class<T> type)
	{
		return filter(coll, type, Predicates.alwaysTrue());
	}

	@SuppressWarnings("unchecked")
	public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<T> type, Predicate<? super T> test)
	{
		return (IFilteredCollection<T>)filter(coll, o -> type.isInstance(o) && test.test(type.cast(o)));
	}

	public static <T, R> List<R> map(Iterable<? extends T> coll, Function<? super T, ? extends R> fn)
	{
		List<R> result = new ArrayList<>();
		for (T t : coll)
			result.add(fn.apply(t));
		return result;
	}

	/** The images of the set's elements, as a set in the same order. */
	public static <T, R> Set<R> map(Set<? extends T> coll, Function<? super T, ? extends R> fn)
	{
		return new LinkedHashSet<>(map((Iterable<? extends T>)coll, fn));
	}

	/** The elements of the collections that the function gives for each element, in order. */
	@SuppressWarnings("unchecked")
	public static <T, R> Collection<R> flatMap(Iterable<? extends T> coll, Function<? super T, ? extends Iterable<?>> fn)
	{
		List<R> result = new ArrayList<>();
		for (T t : coll)
			for (Object r : fn.apply(t))
				result.add((R)r);
		return result;
	}

	/** The elements of the collections that the function gives for each collection, in order. */
	public static <R> Collection<R> flatMap(Collection<? extends Iterable<? extends R>> colls,
		Function<? super Iterable<? extends R>, ? extends Iterable<? extends R>> fn)
	{
		return theUtil.<Iterable<? extends R>, R>flatMap(colls, fn);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> coll, Class<T> type)
	{
		return coll.toArray((T[])java.lang.reflect.Array.newInstance(type, coll.size()));
	}

	/** An array whose component type is the closest class common to the elements. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> coll)
	{
		Class<?> common = null;
		for (T t : coll)
		{
			if (t == null)
				continue;
			Class<?> c = t.getClass();
			if (common == null)
				common = c;
			while (!common.isAssignableFrom(c))
				common = common.getSuperclass();
		}
		return toArray(coll, (Class<T>)(common == null ? Object.class : common));
	}

	public static int[] toIntArray(Collection<Integer> coll)
	{
		return coll.stream().mapToInt(Integer::intValue).toArray();
	}

	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> type, E... vals)
	{
		EnumSet<E> result = EnumSet.noneOf(type);
		Collections.addAll(result, vals);
		return result;
	}

	public static <T> Set<T> emptySet(Class<T> type)
	{
		return Collections.emptySet();
	}

	public static <T> List<T> emptyList(Class<T> type)
	{
		return Collections.emptyList();
	}

	/** Whether the two collections hold the same elements; null equals only null. */
	public static boolean setsEqual(Collection<?> a, Collection<?> b)
	{
		if (a == b)
			return true;
		if (a == null || b == null || a.size() != b.size())
			return false;
		return a.containsAll(b) && b.containsAll(a);
	}

	/** Whether each element of one set has a surrogate-equal element in the other. */
	public static boolean surrogateSetsEqual(Set<?> a, Set<?> b)
	{
		if (a == b)
			return true;
		if (a == null || b == null || a.size() != b.size())
			return false;
		HashSet<UnorderedPair<Object, Object>> compared = new HashSet<>();
		for (Object x : a)
			if (!b.stream().anyMatch(y -> equal(x, y, compared)))
				return false;
		return true;
	}

	public static boolean equal(Object a, Object b)
	{
		return equal(a, b, new HashSet<>());
	}

	/**
	 * Compares two values by their surrogates where they have one, else by equals. A pair already
	 * under comparison counts as equal, which ends loops in cyclic graphs.
	 */
	public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object, Object>> compared)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a instanceof ICyclicSurrogate cs)
			return !compared.add(new UnorderedPair<>(new IdRef<>(a), new IdRef<>(b))) || cs.cyclicEquals(b, compared);
		if (a instanceof ISurrogate s)
			return s.surrogateEquals(b);
		return a.equals(b);
	}

	/** Passes the value of every key whose class is the given class or one of its supertypes. */
	public static <V> void findObjectsForClass(Map<Class<?>, V> map, Class<?> type, Consumer<? super V> found)
	{
		for (Map.Entry<Class<?>, V> e : map.entrySet())
			if (e.getKey().isAssignableFrom(type))
				found.accept(e.getValue());
	}

	/** Puts the value under key in the sub-map that the map holds under objKey, creating it. */
	@SuppressWarnings("unchecked")
	public static void mapPutSubObject(Map<String, ?> map, String objKey, String key, Object val)
	{
		((Map<String, Object>)((Map<String, Object>)map).computeIfAbsent(objKey, k -> new LinkedHashMap<String, Object>())).put(key, val);
	}

//----------------------------------------
// Tolerant doubles

	public static boolean eq(double a, double b, double eps)
	{
		return Math.abs(a - b) <= eps;
	}

	public static boolean lt(double a, double b, double eps)
	{
		return a < b - eps;
	}

	public static boolean le(double a, double b, double eps)
	{
		return a <= b + eps;
	}

	public static boolean ge(double a, double b, double eps)
	{
		return a >= b - eps;
	}

	public static boolean eq0(double a, double eps)
	{
		return Math.abs(a) <= eps;
	}

	public static boolean gt0(double a, double eps)
	{
		return a > eps;
	}

	/** -1, 0 or 1, with values within eps of each other counted equal. */
	public static int compare(double a, double b, double eps)
	{
		return eq(a, b, eps) ? 0 : a < b ? -1 : 1;
	}

	public static int hashCode(double val)
	{
		return Double.hashCode(val);
	}

	public static int hashCode(Object val)
	{
		return Objects.hashCode(val);
	}

//----------------------------------------
// Reflection

	/** The class, typed with the generic arguments that the caller needs. */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> makeGeneric(Class<?> type)
	{
		return (Class<T>)type;
	}

	/** As makeGeneric(Class); the second argument only helps to infer the type. */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> makeGeneric(Class<?> type, Object unused)
	{
		return (Class<T>)type;
	}

	/** Sets a field, final or not, that the class declares. */
	public static void assignFinalField(Object obj, Class<?> type, String name, Object val) throws ReflectiveOperationException
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, val);
	}

	/**
	 * The values, in the object, of the fields that the class declares with all the given
	 * modifiers and whose type is the member type or a subtype.
	 */
	public static <T> Collection<T> getAllDeclaredMembers(Class<?> type, Object obj, Class<T> memberType, int modifiers)
	{
		List<T> result = new ArrayList<>();
		for (Field f : type.getDeclaredFields())
		{
			if ((f.getModifiers() & modifiers) != modifiers || !memberType.isAssignableFrom(f.getType()))
				continue;
			try
			{
				f.setAccessible(true);
				result.add(memberType.cast(f.get(obj)));
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

//----------------------------------------
// Misc

	/** Words joined with each word after the first capitalised: "exit time" gives "exitTime". */
	public static String toCamelCase(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (String word : s.trim().split("[^\\p{Alnum}]+"))
		{
			if (word.isEmpty())
				continue;
			sb.append(sb.length() == 0 ? Character.toLowerCase(word.charAt(0)) : Character.toUpperCase(word.charAt(0)));
			sb.append(word.substring(1));
		}
		return sb.toString();
	}

	/** The string cut to at most maxLen characters, ending in "..." when cut. */
	public static String truncate(String s, int maxLen)
	{
		if (s.length() <= maxLen)
			return s;
		return maxLen > 3 ? s.substring(0, maxLen - 3) + "..." : s.substring(0, maxLen);
	}

	public static Color newRandomColor()
	{
		return new Color(s_random.nextInt(256), s_random.nextInt(256), s_random.nextInt(256));
	}

	/** A random colour that is neither very dark nor very light. */
	public static Color newMidrangeColor()
	{
		return Color.getHSBColor(s_random.nextFloat(), 0.5f + 0.4f * s_random.nextFloat(), 0.6f + 0.3f * s_random.nextFloat());
	}

	/** The kept elements, in order; membership is tested as by the source (with equals). */
	private static class Filtered<T> extends AbstractSet<T> implements IFilteredCollection<T>
	{
		private final List<T> d_items;
		private boolean d_exclusive;

		Filtered(List<T> items)
		{
			d_items = items;
		}

		@Override
		public boolean isExclusive()
		{
			return d_exclusive;
		}

		@Override
		public Iterator<T> iterator()
		{
			return d_items.iterator();
		}

		@Override
		public int size()
		{
			return d_items.size();
		}

		@Override
		public boolean contains(Object o)
		{
			return d_items.contains(o);
		}

		@Override
		public boolean add(T t)
		{
			return !d_items.contains(t) && d_items.add(t);
		}

		@Override
		public IFilteredCollection<T> reversed()
		{
			Filtered<T> result = new Filtered<>(new ArrayList<>(d_items.reversed()));
			result.d_exclusive = d_exclusive;
			return result;
		}
	}
}
