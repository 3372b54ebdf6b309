/*
 * Replacement of the maker's library class thunderheadeng.gui.MRUMenu, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.JMenu;

/** Menu of the most recently used files. */
public class MRUMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	public MRUMenu(String name) {
		super(name);
	}
}
