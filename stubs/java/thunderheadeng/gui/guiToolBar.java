/*
 * Replacement of the maker's library class thunderheadeng.gui.guiToolBar, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.JToolBar;

/** Tool bar of the main window. */
public class guiToolBar extends JToolBar {
	private static final long serialVersionUID = 1L;

	public guiToolBar() {
	}
}
