/*
 * Replacement of the maker's library class thunderheadeng.gui.guiCheckBox, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.JCheckBox;

/** Check box whose clicks mark it and its panel modified. */
public class guiCheckBox extends JCheckBox implements Modifiable {
	private static final long serialVersionUID = 1L;

	private boolean d_modified;

	public guiCheckBox(String text) {
		super(text);
		addActionListener(e -> setModified(true));
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified) {
			guiPanel.setAncestorModified(this);
		}
	}
}
