/*
 * Replacement for the maker's library, written from the project's calls: a set of values keyed by
 * properties, where an undefined property reads as its default.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public interface IPropertySet
{
	<T> T get(Prop<T> prop);

	<T> void set(Prop<T> prop, T val);

	<T> boolean isDefined(Prop<T> prop);

	<T> void remove(Prop<T> prop);

	/** The values of the public static Prop fields that the class declares. */
	static Iterable<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> type)
	{
		List<Prop<?>> result = new ArrayList<>();
		for (Field f : type.getDeclaredFields())
		{
			int mods = f.getModifiers();
			if (!Modifier.isPublic(mods) || !Modifier.isStatic(mods) || !Prop.class.isAssignableFrom(f.getType()))
				continue;
			try
			{
				Prop<?> prop = (Prop<?>)f.get(null);
				if (prop != null)
					result.add(prop);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

	/**
	 * A property: the key its value is stored under, and the value it has when undefined. It can
	 * be saved with data that holds it (its key and default then need to be serializable).
	 */
	class Prop<T> implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final Object key;
		public final T defVal;

		public Prop(Object key, T defVal)
		{
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public String toString()
		{
			return String.valueOf(key);
		}
	}
}
