/*
 * Replacement for the maker's library, written from the project's calls: a set that compares its
 * elements by identity and iterates them in insertion order.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedIdentityHashMap<T, Boolean> d_map;

	public LinkedIdentityHashSet()
	{
		d_map = new LinkedIdentityHashMap<>();
	}

	public LinkedIdentityHashSet(int capacity)
	{
		d_map = new LinkedIdentityHashMap<>(capacity);
	}

	public LinkedIdentityHashSet(Collection<? extends T> items)
	{
		this(items.size());
		addAll(items);
	}

	@Override
	public boolean add(T item)
	{
		return d_map.put(item, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object item)
	{
		return d_map.containsKey(item);
	}

	@Override
	public boolean remove(Object item)
	{
		return d_map.remove(item) != null;
	}

	@Override
	public Iterator<T> iterator()
	{
		return d_map.keySet().iterator();
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}
}
