/*
 * Replacement for the maker's library, written from the project's calls: the program's
 * preferences, a map of keys to values read through typed properties. A value stored as text (a
 * preference set from the command line) is parsed into the property's type.
 */
package thunderheadeng.util;

import java.util.LinkedHashMap;

public class TeciProps extends LinkedHashMap<Object, Object> implements IPropertySet
{
	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <T> T get(Prop<T> prop)
	{
		if (!containsKey(prop.key))
			return prop.defVal;
		Object val = get(prop.key);
		if (val instanceof String s && prop instanceof TypedProp<?> tp && tp.type != null && tp.type != String.class)
		{
			Class<?> type = tp.type;
			try
			{
				if (type == Boolean.class)
					return (T)Boolean.valueOf(s);
				if (type == Integer.class)
					return (T)Integer.valueOf(s.trim());
				if (type == Long.class)
					return (T)Long.valueOf(s.trim());
				if (type == Double.class)
					return (T)Double.valueOf(s.trim());
				if (type.isEnum())
					return (T)Enum.valueOf((Class)type, s.trim());
			}
			catch (IllegalArgumentException e)
			{
				return prop.defVal;
			}
		}
		return (T)val;
	}

	public String getString(Prop<String> prop)
	{
		return get(prop);
	}

	public int getInt(Prop<Integer> prop)
	{
		return get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		put(prop.key, val);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return containsKey(prop.key);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		remove(prop.key);
	}
}
