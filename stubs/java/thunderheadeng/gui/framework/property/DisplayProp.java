/*
 * Replacement for the maker's library, written from the project's calls: a typed property with a
 * display name, a description and a formatter of its values.
 */
package thunderheadeng.gui.framework.property;

import java.util.Set;

import thunderheadeng.util.TypedProp;

public class DisplayProp<T> extends TypedProp<T> implements IDisplayProp<T>
{
	public final String name;
	public final String desc;
	private final IFormatValue<Object, ? super T> d_formatter;

	protected DisplayProp(Object key, Class<? super T> type, T defVal, String name, String desc, Set<Object> markers,
		IFormatValue<Object, ? super T> formatter)
	{
		super(key, type, defVal, markers);
		this.name = name;
		this.desc = desc;
		d_formatter = formatter;
	}

	@Override
	public String getGroupDisplayName()
	{
		return "";
	}

	@Override
	public String getDisplayName()
	{
		return name;
	}

	/** The display name followed by a colon, as a label. */
	public String getNameWithColon()
	{
		return name + ":";
	}

	@Override
	public String getDisplayDesc()
	{
		return desc;
	}

	/** The value formatted by the property's formatter, or by the one registered for its type. */
	@Override
	public String formatValue(Object src, T val)
	{
		return d_formatter != null ? d_formatter.format(src, val) : TeciDisplayProps.formatDefault(src, val);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ValEditorSupplier<T> getValEditorSupplier()
	{
		PropAttrs attrs = PropAttrs.of(this);
		return attrs == null ? null : (ValEditorSupplier<T>)attrs.valEditor;
	}

	@Override
	public TypedProp<T> asProp()
	{
		return this;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
