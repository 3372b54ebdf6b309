/*
 * Replacement of the maker's library class thunderheadeng.gui.guiLabel, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Label of the editors. */
public class guiLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}
}
