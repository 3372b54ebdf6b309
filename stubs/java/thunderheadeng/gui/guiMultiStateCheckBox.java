/*
 * Replacement of the maker's library class thunderheadeng.gui.guiMultiStateCheckBox, written from
 * the project's calls.
 */
package thunderheadeng.gui;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/**
 * Check box that can also show a third, mixed state (state 2, for a selection whose values
 * differ). States: 0 unchecked, 1 checked, 2 mixed, shown in either mode once set; setting mode 0,
 * a plain check box, shows a mixed box as checked or unchecked. A click on a mixed box checks it,
 * or unchecks it when check-after-semi is off.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
	private static final long serialVersionUID = 1L;

	private int d_mode;
	private int d_state;
	private boolean d_checkAfterSemi = true;
	private boolean d_modified;
	private boolean d_settingState;

	public guiMultiStateCheckBox(String text) {
		super(text);
	}

	/**
	 * A change of the box (not an event sent to its item listeners by others) shows its new state
	 * and marks it modified before its item listeners hear of it (a click's action event comes
	 * after them).
	 */
	@Override
	protected void fireItemStateChanged(ItemEvent e) {
		if (!d_settingState) {
			showState(isSelected() ? 1 : 0);
		}
		setModified(true);
		super.fireItemStateChanged(e);
	}

	/**
	 * Setting the selection shows it as checked or unchecked, also where it stays as it was (a
	 * mixed box keeps one).
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (!d_settingState) {
			showState(selected ? 1 : 0);
		}
	}

	public void setMode(int mode) {
		d_mode = mode;
		if ((mode == 0) && (d_state == 2)) {
			showState(isSelected() ? 1 : 0);
		}
	}

	public int getState() {
		return d_state;
	}

	public void setState(int state) {
		d_settingState = true;
		try {
			// a mixed box is kept in the state opposite to the one a click should give
			setSelected((state == 2) ? !d_checkAfterSemi : (state == 1));
		}
		finally {
			d_settingState = false;
		}
		showState(state);
	}

	public void setCheckAfterSemi(boolean checkAfterSemi) {
		d_checkAfterSemi = checkAfterSemi;
	}

	private void showState(int state) {
		d_state = state;
		putClientProperty("JButton.selectedState", (state == 2) ? "indeterminate" : null);
		repaint();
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
