/*
 * Replacement of the maker's library class thunderheadeng.gui.guiIntField, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

/** Field of an integer, optionally limited to a range. */
public class guiIntField extends guiValueField<Integer> {
	private static final long serialVersionUID = 1L;

	public guiIntField() {
		this((IntVR)null);
	}

	public guiIntField(int columns) {
		this((IntVR)null);
		setColumns(columns);
	}

	public guiIntField(IntVR range) {
		super(text -> ValueFields.parseInt(text, range), String::valueOf);
	}
}
