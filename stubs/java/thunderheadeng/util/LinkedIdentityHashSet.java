/*
 * Replacement for the maker's library, written from the project's calls: a set that compares its
 * elements by identity and iterates them in insertion order.
 */
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private transient LinkedHashMap<IdRef<T>, T> d_map;

	public LinkedIdentityHashSet()
	{
		d_map = new LinkedHashMap<>();
	}

	public LinkedIdentityHashSet(int capacity)
	{
		d_map = new LinkedHashMap<>(Math.max(capacity * 4 / 3 + 1, 16));
	}

	public LinkedIdentityHashSet(Collection<? extends T> items)
	{
		this(items.size());
		addAll(items);
	}

	@Override
	public boolean add(T item)
	{
		IdRef<T> key = new IdRef<>(item);
		if (d_map.containsKey(key))
			return false;
		d_map.put(key, item);
		return true;
	}

	@Override
	public boolean contains(Object item)
	{
		return d_map.containsKey(new IdRef<>(item));
	}

	@Override
	public boolean remove(Object item)
	{
		return d_map.keySet().remove(new IdRef<>(item));
	}

	@Override
	public Iterator<T> iterator()
	{
		Iterator<IdRef<T>> it = d_map.keySet().iterator();
		return new Iterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public T next()
			{
				return it.next().obj;
			}

			@Override
			public void remove()
			{
				it.remove();
			}
		};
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

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(d_map.size());
		for (T item : d_map.values())
			out.writeObject(item);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int n = in.readInt();
		d_map = new LinkedHashMap<>(Math.max(n * 4 / 3 + 1, 16));
		for (int i = 0; i < n; i++)
			add((T)in.readObject());
	}
}
