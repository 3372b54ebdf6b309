/*
 * Replacement of the maker's library class thunderheadeng.gui.value.UDValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/** Editor of a quantity typed into a value field. */
public class UDValEditor extends ValueFieldEditor<UnitDouble> {
	private static final long serialVersionUID = 1L;

	public UDValEditor(ValueField<UnitDouble> field) {
		super(UnitDouble.class, field);
	}
}
