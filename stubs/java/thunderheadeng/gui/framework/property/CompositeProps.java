/*
 * Replacement for the maker's library, written from the project's calls: builders of composite
 * properties. Without a name, a composite is named after its parts.
 */
package thunderheadeng.gui.framework.property;

import java.util.List;
import java.util.stream.Collectors;

public class CompositeProps
{
	public static Builder build(IDisplayProp<?>... props)
	{
		String name = List.of(props).stream().map(IDisplayProp::getDisplayName).collect(Collectors.joining(", "));
		return build(name, "", props);
	}

	public static Builder build(String name, String desc, IDisplayProp<?>... props)
	{
		String key = "Composite(" + List.of(props).stream().map(p -> String.valueOf(p.asProp().key)).collect(Collectors.joining(",")) + ")";
		return new Builder(key, name, desc, List.of(props));
	}

	/** The builder of a composite property. */
	public static class Builder extends TeciDisplayProps.TBuilder<CompositeValue, CompositeProp, Builder>
	{
		private final List<IDisplayProp<?>> d_props;

		Builder(Object key, String name, String desc, List<IDisplayProp<?>> props)
		{
			super(key, CompositeValue.class, null, name, desc);
			d_props = props;
			attrFormatValue(val -> val.vals().entrySet().stream()
				.map(e -> formatPart(e.getKey(), e.getValue()))
				.collect(Collectors.joining("; ")));
		}

		@SuppressWarnings("unchecked")
		private String formatPart(Object prop, Object val)
		{
			return prop instanceof IDisplayProp<?> dp ? ((IDisplayProp<Object>)dp).formatValue(null, val) : String.valueOf(val);
		}

		@Override
		protected CompositeProp newProp()
		{
			return new CompositeProp(d_key, d_name, d_desc, d_markers, d_formatter, d_props);
		}

		/** Defines the composite in the definitions: its value is read and written through its parts. */
		public <O> TeciDisplayProps.DisplayDefBuilder<O, CompositeValue, CompositeProp> attrStoreAsComposite(PropertyDefsFramework<?, O> defs)
		{
			TeciDisplayProps.DisplayDefBuilder<O, CompositeValue, CompositeProp> b = defs.defineDisplay(prop(), PropAttrs.Storage.COMPOSITE);
			b.d_attrs.parts = d_props.stream().<thunderheadeng.util.TypedProp<?>>map(IDisplayProp::asProp).toList();
			return b;
		}
	}
}
