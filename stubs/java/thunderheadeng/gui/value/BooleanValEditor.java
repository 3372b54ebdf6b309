/*
 * Replacement of the maker's library class thunderheadeng.gui.value.BooleanValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import thunderheadeng.Intl;
import thunderheadeng.util.Pair;

/** Editor of a yes/no value; inverted, it shows Intl.intl("Yes") for false (for a setting worded the other way). */
public class BooleanValEditor extends DiscreteValEditor<Boolean> {
	private static final long serialVersionUID = 1L;

	public BooleanValEditor() {
		this(false);
	}

	public BooleanValEditor(boolean invert) {
		super(Boolean.class, b -> new Pair<>((b != invert) ? Intl.intl("Yes") : Intl.intl("No"), null), true, false);
	}
}
