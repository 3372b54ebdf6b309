/*
 * Replacement of the maker's library class thunderheadeng.gui.guiMenu, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.JMenu;

/** Menu whose name marks its mnemonic with '&amp;', e.g. "&amp;File". */
public class guiMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	public guiMenu(String name) {
		int amp = name.indexOf('&');
		if ((amp >= 0) && (amp + 1 < name.length())) {
			setText(name.substring(0, amp) + name.substring(amp + 1));
			setMnemonic(name.charAt(amp + 1));
			setDisplayedMnemonicIndex(amp);
		}
		else {
			setText(name);
		}
	}
}
