/*
 * Replacement for the maker's library, written from the project's calls: the dependencies among
 * the objects of a model at one moment. Taking the snapshot walks the objects from given roots
 * (through their fields, collections, maps and arrays, and the children a subclass names), asks
 * each dependent object for its dependencies, and records every reference that the target test
 * accepts. The queries then read those references.
 */
package thunderheadeng.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

public class DepSnapshot<D>
{
	/** Receives a reference: the source, the strength of the link and the referent. */
	@FunctionalInterface
	public interface RefConsumer<S, T>
	{
		void accept(S src, DLink link, T target);
	}

	private static final Map<Class<?>, List<Field>> s_fields = new ConcurrentHashMap<>();

	protected D d_md;
	private final Predicate<Object> d_targetTest;
	private final Set<Object> d_visited = new LinkedIdentityHashSet<>();
	private final List<Dependency<D, ?, ?, ?>> d_deps = new ArrayList<>();
	private final Map<Object, List<Dependency<D, ?, ?, ?>>> d_byTarget = new LinkedIdentityHashMap<>();

	/** A snapshot of the model that records the references whose referents pass the test. */
	protected DepSnapshot(D md, Predicate<Object> targetTest)
	{
		d_md = md;
		d_targetTest = targetTest;
	}

	/** Takes the snapshot of the model from the given roots. */
	public void start(D md, Collection<?> roots)
	{
		d_md = md;
		takeSnapshot(roots);
	}

	/** Adds the dependencies of the objects reachable from the given ones. */
	public void takeSnapshot(Collection<?> roots)
	{
		Deque<Object> todo = new ArrayDeque<>(roots.stream().filter(o -> o != null).toList());
		while (!todo.isEmpty())
		{
			Object obj = todo.pop();
			if (!d_visited.add(obj))
				continue;
			visit(obj);
			for (Object next : getReachable(obj))
				if (next != null && !d_visited.contains(next))
					todo.push(next);
		}
	}

	/** Records the dependencies of one object. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void visit(Object obj)
	{
		if (!(obj instanceof IDirectDependent<?> dd))
			return;
		DepList<D> list = new DepList<>();
		((IDirectDependent<D>)dd).takeDepSnapshot(list);
		for (DepList.Entry<D> e : list.d_entries)
		{
			DepCallback cb = e.callback();
			if (e.val() == null)
				continue;
			cb.streamRefs().stream(d_md, e.src(), e.val()).forEach(ref -> {
				if (ref != null && cb.refType().isInstance(ref) && d_targetTest.test(ref))
				{
					Dependency<D, ?, ?, ?> dep = new Dependency(d_md, e.src(), ref, cb);
					d_deps.add(dep);
					d_byTarget.computeIfAbsent(ref, k -> new ArrayList<>()).add(dep);
				}
			});
		}
	}

	/** Objects that are children of the object in the model, visited besides its fields. */
	protected Collection<?> getChildren(Object obj)
	{
		return List.of();
	}

	private List<Object> getReachable(Object obj)
	{
		List<Object> result = new ArrayList<>(getChildren(obj));
		for (Field f : fields(obj.getClass()))
		{
			try
			{
				collect(f.get(obj), result);
			}
			catch (IllegalAccessException | RuntimeException e)
			{
				// a field that can't be read holds no dependent objects we can follow
			}
		}
		return result;
	}

	/** Adds the dependent objects in the value: the value itself, or the elements of a container. */
	private void collect(Object val, List<Object> result)
	{
		if (val == null)
			return;
		if (val instanceof IDirectDependent<?>)
			result.add(val);
		else if (val instanceof Collection<?> c)
			for (Object o : c.toArray())
				collect(o, result);
		else if (val instanceof Map<?, ?> m)
		{
			for (Object o : m.keySet().toArray())
				collect(o, result);
			for (Object o : m.values().toArray())
				collect(o, result);
		}
		else if (val instanceof Object[] a)
			for (int i = 0; i < Array.getLength(a); i++)
				collect(a[i], result);
	}

	private static List<Field> fields(Class<?> type)
	{
		return s_fields.computeIfAbsent(type, t -> {
			List<Field> result = new ArrayList<>();
			for (Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass())
			{
				if (c.getName().startsWith("java."))
					break;
				for (Field f : c.getDeclaredFields())
				{
					int mods = f.getModifiers();
					if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || f.isAnnotationPresent(SkipDep.class)
						|| f.getType().isPrimitive() || f.getType() == String.class)
						continue;
					try
					{
						f.setAccessible(true);
						result.add(f);
					}
					catch (RuntimeException e)
					{
						// not accessible: not followed
					}
				}
			}
			return result;
		});
	}

//----------------------------------------
// Queries

	/** Passes each reference from a source of the source type to a referent of the type that the test accepts. */
	@SuppressWarnings("unchecked")
	public <S, T> void getObjReferences(Class<S> srcType, Class<T> type, Predicate<? super T> test, RefConsumer<? super S, ? super T> refs)
	{
		for (Dependency<D, ?, ?, ?> dep : List.copyOf(d_deps))
			if (srcType.isInstance(dep.source) && type.isInstance(dep.target) && test.test((T)dep.target))
				refs.accept((S)dep.source, dep.link, (T)dep.target);
	}

	/** The referents of the type that the tests accept, referenced by sources of the source type. */
	@SuppressWarnings("unchecked")
	public <S, T> Set<T> getTargets(Class<S> srcType, Predicate<? super S> srcTest, Class<T> type, Predicate<? super T> test)
	{
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Dependency<D, ?, ?, ?> dep : d_deps)
			if (srcType.isInstance(dep.source) && srcTest.test((S)dep.source) && type.isInstance(dep.target) && test.test((T)dep.target))
				result.add((T)dep.target);
		return result;
	}

	/** Every object that something depends on directly. */
	public Set<Object> getAllDirectDependedOn()
	{
		return Collections.unmodifiableSet(d_byTarget.keySet());
	}

	/** The references to the object. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<Dependency<D, ? extends IDirectDependent<D>, Object, Object>> getDependents(Object target)
	{
		return (List)List.copyOf(d_byTarget.getOrDefault(target, List.of()));
	}

	/** The objects of the type that depend on the object, directly or through other objects. */
	public <T> Set<T> getAncestors(Class<T> type, Object target)
	{
		Set<Object> seen = new LinkedIdentityHashSet<>();
		Deque<Object> todo = new ArrayDeque<>(List.of(target));
		Set<T> result = new LinkedIdentityHashSet<>();
		while (!todo.isEmpty())
			for (Dependency<D, ?, ?, ?> dep : d_byTarget.getOrDefault(todo.pop(), List.of()))
				if (seen.add(dep.source))
				{
					if (type.isInstance(dep.source))
						result.add(type.cast(dep.source));
					todo.push(dep.source);
				}
		return result;
	}
}
