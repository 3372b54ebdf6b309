/*
 * Replacement for the maker's library, written from the project's calls: a display property made
 * of other display properties, whose value holds the values of its parts.
 */
package thunderheadeng.gui.framework.property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.util.TypedProp;

public class CompositeProp extends DisplayProp<CompositeValue>
{
	public final List<? extends IDisplayProp<?>> props;

	protected CompositeProp(Object key, String name, String desc, Set<Object> markers,
		IFormatValue<Object, ? super CompositeValue> formatter, List<? extends IDisplayProp<?>> props)
	{
		super(key, CompositeValue.class, null, name, desc, markers, formatter);
		this.props = props;
	}

	/**
	 * Without an editor of its own, a composite given a default editor shows its value formatted
	 * in a button that edits the parts, each with its own editor, in a dialog.
	 */
	@Override
	public ValEditorSupplier<CompositeValue> getValEditorSupplier()
	{
		ValEditorSupplier<CompositeValue> own = super.getValEditorSupplier();
		PropAttrs attrs = PropAttrs.of(this);
		if (own != null || attrs == null || attrs.defaultValEditor == null)
			return own;
		return (md, inline) -> new PopupValEditor<>(PopupValEditor.Mode.HTML, CompositeValue.class, name, () -> new PartsEditor(md), attrs.defaultValEditor);
	}

	/** The editors of the parts, one row each. */
	private class PartsEditor extends AValEditor<CompositeValue>
	{
		private static final long serialVersionUID = 1L;

		private final Map<TypedProp<?>, IValEditor<Object>> d_editors = new LinkedHashMap<>();

		@SuppressWarnings("unchecked")
		PartsEditor(Mediator md)
		{
			super(CompositeValue.class);
			GridBagHelper gb = new GridBagHelper(this);
			for (IDisplayProp<?> part : props)
			{
				IValEditor<Object> ed = registerEd((IValEditor<Object>)part.newValueEditor(md, false).orElseThrow());
				d_editors.put(part.asProp(), ed);
				gb.addRow(part.getDisplayName() + ":", ed);
			}
		}

		@Override
		protected void loadValue(CompositeValue value)
		{
			d_editors.forEach((part, ed) -> ed.setValue(value.vals().get(part)));
		}

		@Override
		protected CompositeValue saveValue(Mediator mediator)
		{
			Map<TypedProp<?>, Object> vals = new LinkedHashMap<>();
			d_editors.forEach((part, ed) -> vals.put(part, mediator != null ? ed.commit(mediator) : ed.getValue()));
			return new CompositeValue(vals);
		}
	}
}
