/*
 * Replacement for the maker's library, written from the project's calls: factories of builders
 * of display properties, and the formatters of values by type.
 */
package thunderheadeng.gui.framework.property;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class TeciDisplayProps
{
	/** The text shown for an undefined value. */
	public static final String UNDEFINED = "<undefined>";

	private static final Map<Class<?>, IFormatValue<Object, Object>> s_formatters = new ConcurrentHashMap<>();

	/** The first type argument, when given, names the type of the objects that will hold the property. */
	public static <ObjT, T> Builder<T> build(Object key, T defVal, String name, String desc)
	{
		@SuppressWarnings("unchecked")
		Class<? super T> type = defVal == null ? Object.class : (Class<? super T>)defVal.getClass();
		return new Builder<>(key, type, defVal, name, desc);
	}

	/** The first type argument, when given, names the type of the objects that will hold the property. */
	public static <ObjT, T> Builder<T> build(Object key, Class<T> type, T defVal, String name, String desc)
	{
		return new Builder<>(key, type, defVal, name, desc);
	}

	/** A builder whose value type is generic; the raw class is given. */
	public static <T> Builder<T> buildGeneric(Serializable key, Class<? super T> rawType, T defVal, String name, String desc)
	{
		return new Builder<>(key, rawType, defVal, name, desc);
	}

	/** As buildGeneric; the first type argument names the type of the objects that will hold the property. */
	public static <ObjT, T> Builder<T> buildGeneric(Object key, Class<? super T> rawType, T defVal, String name, String desc)
	{
		return new Builder<>(key, rawType, defVal, name, desc);
	}

	/** As buildGeneric, with the raw type and the value type given apart. */
	public static <RawT, T extends RawT, ObjT> Builder<T> buildGeneric(String key, Class<RawT> rawType, T defVal, String name, String desc)
	{
		return new Builder<>(key, rawType, defVal, name, desc);
	}

	/** Registers how values of the type (and its subtypes) are formatted when a property has no formatter. */
	@SuppressWarnings("unchecked")
	public static <V> void registerValFormatter(Class<V> type, IFormatValue<Object, ? super V> formatter)
	{
		s_formatters.put(type, (IFormatValue<Object, Object>)formatter);
	}

	public static IFormatValue<Object, Object> formatToString()
	{
		return (src, val) -> String.valueOf(val);
	}

	/** Formats with the formatter registered for the closest type of the value, else with toString. */
	static String formatDefault(Object src, Object val)
	{
		if (val == null)
			return UNDEFINED;
		IFormatValue<Object, Object> best = null;
		Class<?> bestType = null;
		for (Map.Entry<Class<?>, IFormatValue<Object, Object>> e : s_formatters.entrySet())
			if (e.getKey().isInstance(val) && (bestType == null || bestType.isAssignableFrom(e.getKey())))
			{
				best = e.getValue();
				bestType = e.getKey();
			}
		return best != null ? best.format(src, val) : val.toString();
	}

	/**
	 * The base of the builders of display properties: adds a display name and description, a
	 * formatter, editors and comparison editors to the collected attributes.
	 */
	public abstract static class TBuilder<T, PropT extends DisplayProp<T>, BuilderT extends TBuilder<T, PropT, BuilderT>>
		extends APropBuilder<T, PropT, BuilderT>
	{
		protected final String d_name;
		protected final String d_desc;
		protected IFormatValue<Object, ? super T> d_formatter;

		protected TBuilder(Object key, Class<? super T> type, T defVal, String name, String desc)
		{
			super(key, type, defVal);
			d_name = name;
			d_desc = desc;
		}

		@Override
		public BuilderT attrAddMarkers(Object... markers)
		{
			return super.attrAddMarkers(markers);
		}

		public BuilderT attrFormatValue(IFormatValue<Object, ? super T> formatter)
		{
			d_formatter = formatter;
			return self();
		}

		public BuilderT attrFormatValue(Function<? super T, String> formatter)
		{
			d_formatter = formatter == null ? null : (src, val) -> val == null ? UNDEFINED : formatter.apply(val);
			return self();
		}

		public BuilderT attrFormatValueWithToString()
		{
			d_formatter = formatToString();
			return self();
		}

		public BuilderT attrComparisonEditor(IPropComparisonEditorSupplier<?, ?, ? super T> editor)
		{
			d_attrs.comparisonEditor = editor;
			return self();
		}

		public BuilderT attrValEditor(IDisplayProp.ValEditorSupplier<T> editor)
		{
			d_attrs.valEditor = editor;
			return self();
		}

		/** Edits the value with the default editor, which shows it formatted by the function. */
		@SuppressWarnings("unchecked")
		public BuilderT attrDefaultValEditor(Function<? super T, String> format)
		{
			d_attrs.defaultValEditor = (Function<Object, String>)format;
			return self();
		}

		/** Marks the property as one that describes geometry. */
		public BuilderT attrMarkGeometric()
		{
			d_attrs.options = PropertyDefsFramework.withOption(d_attrs.options, PropertyDefsFramework.Options.GEOMETRIC);
			return self();
		}

		@Override
		public <O> DisplayDefBuilder<O, T, PropT> attrStoreAsPlainOldData(PropertyDefsFramework<?, O> defs)
		{
			return defs.defineDisplay(prop(), PropAttrs.Storage.PLAIN_OLD_DATA);
		}
	}

	/** The builder of plain display properties. */
	public static class Builder<T> extends TBuilder<T, DisplayProp<T>, Builder<T>>
	{
		protected Builder(Object key, Class<? super T> type, T defVal, String name, String desc)
		{
			super(key, type, defVal, name, desc);
		}

		@Override
		protected DisplayProp<T> newProp()
		{
			return new DisplayProp<>(d_key, d_type, d_defVal, d_name, d_desc, d_markers, d_formatter);
		}
	}

	/**
	 * The builder of a display property's definition: the same as its base, with the methods that
	 * the project's raw chains go on from returning this type, so that they end in a display property.
	 */
	public static class DisplayDefBuilder<O, T, PropT extends DisplayProp<T>> extends PropertyDefsFramework.PropDefBuilder<O, T, PropT>
	{
		DisplayDefBuilder(PropertyDefsFramework<?, O> defs, PropT prop, PropAttrs attrs)
		{
			super(defs, prop, attrs);
		}

		@Override
		public DisplayDefBuilder<O, T, PropT> attrDependency(PropertyDefsFramework.IPropDependency<? super PropT, O, T> dependency)
		{
			super.attrDependency(dependency);
			return this;
		}

		@Override
		public DisplayDefBuilder<O, T, PropT> attrComparisonEditor(IPropComparisonEditorSupplier<?, ?, ? super T> editor)
		{
			super.attrComparisonEditor(editor);
			return this;
		}

		@Override
		public PropT attrFinish()
		{
			return super.attrFinish();
		}
	}
}
