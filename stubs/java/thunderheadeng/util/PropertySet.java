/*
 * Replacement for the maker's library, written from the project's calls: a property set kept in a
 * map of keys to values, saved with the model.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PropertySet implements IPropertySet, Serializable
{
	private static final long serialVersionUID = 1L;

	private final HashMap<Object, Object> d_map;

	public PropertySet()
	{
		d_map = new HashMap<>();
	}

	protected PropertySet(Map<Object, Object> map)
	{
		d_map = new HashMap<>(map);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop)
	{
		return d_map.containsKey(prop.key) ? (T)d_map.get(prop.key) : prop.defVal;
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		d_map.put(prop.key, val);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_map.containsKey(prop.key);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_map.remove(prop.key);
	}

	/** Sets the value, or removes it when it equals the default. */
	public <T> void setIfNotDefault(Prop<T> prop, T val)
	{
		if (Objects.equals(val, prop.defVal))
			remove(prop);
		else
			set(prop, val);
	}

	/** The live map of keys to values. */
	public Map<Object, Object> getMap()
	{
		return d_map;
	}
}
