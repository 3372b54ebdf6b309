/*
 * Replacement for the maker's library, written from the project's calls: factories of typed
 * properties and of their builders. Where a factory takes an optional first type argument, it
 * names the type of the objects that will hold the property.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Set;

import thunderheadeng.gui.framework.property.APropBuilder;

public class TypedProps
{
	@SuppressWarnings("unchecked")
	public static <T> TypedProp<T> newProp(String key, T defVal)
	{
		return new TypedProp<>(key, defVal == null ? Object.class : (Class<? super T>)defVal.getClass(), defVal, Set.of());
	}

	public static <T> TypedProp<T> newProp(String key, Class<T> type, T defVal)
	{
		return new TypedProp<>(key, type, defVal, Set.of());
	}

	public static <T> TypedProp<T> newProp(String key, Class<T> type)
	{
		return new TypedProp<>(key, type, null, Set.of());
	}

	@SuppressWarnings("unchecked")
	public static <T> Builder<T> build(Serializable key, T defVal)
	{
		return new Builder<>(key, defVal == null ? Object.class : (Class<? super T>)defVal.getClass(), defVal);
	}

	public static <T> Builder<T> build(Serializable key, Class<T> type)
	{
		return new Builder<>(key, type, null);
	}

	public static <ObjT, T> Builder<T> build(Object key, Class<T> type)
	{
		return new Builder<>(key, type, null);
	}

	public static <T> Builder<T> build(Serializable key, Class<T> type, T defVal)
	{
		return new Builder<>(key, type, defVal);
	}

	public static <ObjT, T> Builder<T> build(Object key, Class<T> type, T defVal)
	{
		return new Builder<>(key, type, defVal);
	}

	/**
	 * A builder of a property whose value type is generic, of which only the raw class is given:
	 * the builder is raw, so that the property can be assigned to any parameterization.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Builder buildGeneric(Serializable key, Class<?> rawType, Object defVal)
	{
		return new Builder(key, rawType, defVal);
	}

	/** The builder of plain typed properties. */
	public static class Builder<T> extends APropBuilder<T, TypedProp<T>, Builder<T>>
	{
		Builder(Object key, Class<? super T> type, T defVal)
		{
			super(key, type, defVal);
		}

		@Override
		protected TypedProp<T> newProp()
		{
			return new TypedProp<>(d_key, d_type, d_defVal, d_markers);
		}
	}
}
