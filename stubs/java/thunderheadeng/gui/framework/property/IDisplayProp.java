/*
 * Replacement for the maker's library, written from the project's calls: a property that can be
 * shown to the user, with a name, a description and a way to format and edit its value.
 */
package thunderheadeng.gui.framework.property;

import java.util.Optional;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.TypedProp;

public interface IDisplayProp<T>
{
	String getGroupDisplayName();

	String getDisplayName();

	String getDisplayDesc();

	String formatValue(Object src, T val);

	/** Makes the editor of the value, or null when the value is not edited directly. */
	ValEditorSupplier<T> getValEditorSupplier();

	TypedProp<T> asProp();

	/** A new editor of the value, when the property has one. */
	default Optional<IValEditor<T>> newValueEditor(Mediator md, boolean inline)
	{
		ValEditorSupplier<T> supplier = getValEditorSupplier();
		return supplier == null ? Optional.empty() : Optional.ofNullable(supplier.get(md, inline));
	}

	/** Makes an editor of a value in a model: inline in a table cell, or in a panel. */
	@FunctionalInterface
	interface ValEditorSupplier<T>
	{
		IValEditor<T> get(Mediator md, boolean inline);
	}
}
