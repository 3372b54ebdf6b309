/*
 * Replacement of the maker's library class thunderheadeng.gui.guiComboBox, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import javax.swing.JComboBox;

/** Combo box whose selection changes mark it and its panel modified. */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	private boolean d_modified;

	public guiComboBox(T[] items) {
		super(items);
		addItemListener(e -> setModified(true));
	}

	/** Replaces the items. */
	@SafeVarargs
	public final void setItems(T... items) {
		removeAllItems();
		for (T item : items) {
			addItem(item);
		}
	}

	/** Adds an item. */
	public void add(T item) {
		addItem(item);
	}

	/** A choice from the list is always valid. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return true;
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
