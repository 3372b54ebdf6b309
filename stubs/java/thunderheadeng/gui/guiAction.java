/*
 * Replacement of the maker's library class thunderheadeng.gui.guiAction, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.AbstractAction;

/** Action with a name; subclasses give actionPerformed. */
public abstract class guiAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public guiAction(String name) {
		super(name);
	}
}
