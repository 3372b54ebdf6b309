/*
 * Replacement of the maker's library class thunderheadeng.gui.guiButtonGroup, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** Button group made of the given buttons. */
public class guiButtonGroup extends ButtonGroup {
	private static final long serialVersionUID = 1L;

	public guiButtonGroup(AbstractButton... buttons) {
		for (AbstractButton b : buttons) {
			add(b);
		}
	}
}
