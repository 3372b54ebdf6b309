/*
 * Replacement of the maker's library class thunderheadeng.gui.value.FixedValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

/** Editor of a fixed value, such as a choice that needs no further entry. */
public class FixedValEditor<T> extends ConstValEditor<T> {
	private static final long serialVersionUID = 1L;

	public FixedValEditor(Class<T> type, T value) {
		super(type, value);
	}
}
