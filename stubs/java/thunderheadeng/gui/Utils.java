/*
 * Replacement of the maker's library class thunderheadeng.gui.Utils, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

/** Helpers of the main window. */
public class Utils {
	/** Keeps the tool bar's buttons from taking the keyboard focus. */
	public static void noToolBarFocus(JToolBar toolbar) {
		for (Component c : toolbar.getComponents()) {
			c.setFocusable(false);
		}
	}
}
