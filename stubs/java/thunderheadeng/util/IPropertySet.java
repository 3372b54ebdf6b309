/*
 * Replacement for the maker's library, written from the project's calls: a set of values keyed by
 * properties, where an undefined property reads as its default.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Objects;

public interface IPropertySet
{
	<T> T get(Prop<T> prop);

	<T> void set(Prop<T> prop, T val);

	<T> boolean isDefined(Prop<T> prop);

	<T> void remove(Prop<T> prop);

	/** The values of the public static Prop fields that the class declares. */
	static Iterable<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> type)
	{
		Collection<Prop<?>> result = theUtil.getAllDeclaredMembers(type, null, theUtil.makeGeneric(Prop.class), Modifier.PUBLIC | Modifier.STATIC);
		result.removeIf(Objects::isNull);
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
