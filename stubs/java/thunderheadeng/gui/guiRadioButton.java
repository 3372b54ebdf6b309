/*
 * Replacement of the maker's library class thunderheadeng.gui.guiRadioButton, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.JRadioButton;

/** Radio button of the editors. */
public class guiRadioButton extends JRadioButton {
	private static final long serialVersionUID = 1L;

	public guiRadioButton(String text) {
		super(text);
	}
}
