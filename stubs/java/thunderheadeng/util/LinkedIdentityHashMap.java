/*
 * Replacement for the maker's library, written from the project's calls: a map that compares its
 * keys by identity and iterates them in insertion order.
 */
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private transient LinkedHashMap<IdRef<K>, Entry<K, V>> d_map;

	public LinkedIdentityHashMap()
	{
		d_map = new LinkedHashMap<>();
	}

	public LinkedIdentityHashMap(int capacity)
	{
		d_map = new LinkedHashMap<>(Math.max(capacity * 4 / 3 + 1, 16));
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> map)
	{
		this(map.size());
		putAll(map);
	}

	@Override
	public V get(Object key)
	{
		Entry<K, V> e = d_map.get(new IdRef<>(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return d_map.containsKey(new IdRef<>(key));
	}

	@Override
	public V put(K key, V value)
	{
		Entry<K, V> e = d_map.get(new IdRef<>(key));
		if (e != null)
			return e.setValue(value);
		d_map.put(new IdRef<>(key), new SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key)
	{
		Entry<K, V> e = d_map.remove(new IdRef<>(key));
		return e == null ? null : e.getValue();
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

	@Override
	public Set<Entry<K, V>> entrySet()
	{
		return new AbstractSet<>()
		{
			@Override
			public Iterator<Entry<K, V>> iterator()
			{
				return d_map.values().iterator();
			}

			@Override
			public int size()
			{
				return d_map.size();
			}
		};
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(d_map.size());
		for (Entry<K, V> e : d_map.values())
		{
			out.writeObject(e.getKey());
			out.writeObject(e.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int n = in.readInt();
		d_map = new LinkedHashMap<>(Math.max(n * 4 / 3 + 1, 16));
		for (int i = 0; i < n; i++)
			put((K)in.readObject(), (V)in.readObject());
	}
}
