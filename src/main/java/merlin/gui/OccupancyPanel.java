/*
 * Edits an occupant count with two grouped radio buttons: a whole-number field for a fixed count,
 * or a combo of occupant areas from the model. Selecting either button enables only its own input
 * through updateEnabled. set shows a given count by choosing the matching button and input, and
 * getCount reads back whichever input is selected.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

/**
 * Editor of a number of occupants: a fixed count, or an occupant load (floor area per occupant,
 * predefined or the model's own).
 */
public class OccupancyPanel {

	private final guiPanel d_countPnl = new guiPanel();
	private final guiRadioButton d_countBtn = new guiRadioButton(Intl.intl("Number of occupants:"));
	private final guiRadioButton d_loadBtn = new guiRadioButton(Intl.intl("Occupant load:"));
	private final guiIntField d_countFld = new guiIntField(IntVR.above(0, true));
	private final guiComboBox<IOccArea> d_loadCB;

	public OccupancyPanel(MerlinApp app, MerlinData md) {
		// A copy of the model's areas, so the combo is built from a list separate from
		// md.occAreas.
		List<IOccArea> areas = new ArrayList<>(md.occAreas.getAreas());
		d_loadCB = guiUtil.newCombo(a -> new Pair<>(OccAreaListCellRenderer.getOccAreaString(a, md.getUnitSystem()), null), areas);
		ButtonGroup group = new ButtonGroup();
		group.add(d_countBtn);
		group.add(d_loadBtn);
		d_countBtn.addItemListener(e -> updateEnabled());
		d_loadBtn.addItemListener(e -> updateEnabled());
		d_countFld.setColumns(6);
		GridBagHelper gb = new GridBagHelper(d_countPnl);
		gb.addRow(d_countBtn, d_countFld, 1.0);
		gb.addRow(d_loadBtn, d_loadCB, 1.0);
		// Starts in fixed-count mode; updateEnabled is also called directly, so the enabled state
		// is set whether or not a listener fires.
		d_countBtn.setSelected(true);
		updateEnabled();
	}

	private void updateEnabled() {
		d_countFld.setEnabled(d_countBtn.isSelected());
		d_loadCB.setEnabled(d_loadBtn.isSelected());
	}

	/** Shows the count (null: a count of 0). */
	public void set(IOccCount count, MerlinData md) {
		if (count instanceof IOccArea) {
			// An area missing from the combo's items is appended first, so that setSelectedItem
			// can select it.
			if (((javax.swing.DefaultComboBoxModel<IOccArea>)d_loadCB.getModel()).getIndexOf(count) < 0) {
				d_loadCB.addItem((IOccArea)count);
			}
			d_loadCB.setSelectedItem(count);
			d_loadBtn.setSelected(true);
		}
		else {
			// Anything that is not an area, null included, is shown as a fixed count; only a
			// ConstOccCount supplies its number, and anything else shows 0.
			d_countFld.setValue((count instanceof ConstOccCount) ? ((ConstOccCount)count).count : 0);
			d_countBtn.setSelected(true);
		}
	}

	/** The panel of the fields. */
	public guiPanel getCountPanel() {
		return d_countPnl;
	}

	/** The count entered; null when it is not valid. */
	public IOccCount getCount() {
		if (d_loadBtn.isSelected()) {
			return (IOccArea)d_loadCB.getSelectedItem();
		}
		// A null field value gives a null result rather than a count of 0.
		Integer n = d_countFld.getValue();
		return (n != null) ? new ConstOccCount(n) : null;
	}
}
