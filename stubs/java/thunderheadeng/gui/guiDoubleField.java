/*
 * Replacement of the maker's library class thunderheadeng.gui.guiDoubleField, written from the
 * project's calls.
 */
package thunderheadeng.gui;

/** Field of a plain number. */
public class guiDoubleField extends guiValueField<Double> {
	private static final long serialVersionUID = 1L;

	public guiDoubleField() {
		super(Double::parseDouble, ValueFields::formatDouble);
	}

	public guiDoubleField(double value) {
		this();
		setValue(value);
	}
}
