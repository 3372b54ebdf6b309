/*
 * Shows a value that changes over time as the text of a button and edits it in a modal dialog. The
 * text comes from the variant's discrete entries. A click copies those entries into parallel time
 * and value lists behind a two-column table, where the time field and the editor edit the selected
 * row. When the dialog returns 1, the lists become a new variant, the text is redrawn and a
 * "value" property change carries the old and new variants.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * A button that shows a value that changes over time (its value from time 0 and each later
 * change) and edits it in a table of times and values; a change is reported as a "value"
 * property change.
 */
public class VariantButton<T> extends HTMLBtn {
	private static final long serialVersionUID = 1L;

	private final String d_propDesc;
	private final AVarEditor<T> d_editor;
	/**
	 * Null stands for mixed values: showValue prints "<mixed>", and edit starts from a single row
	 * at time 0 holding the editor's current value.
	 */
	private IVariant<T> d_value;

	public VariantButton(String propDesc, AVarEditor<T> editor) {
		super("");
		d_propDesc = propDesc;
		d_editor = editor;
		addActionListener(e -> edit());
		showValue();
	}

	/** The name of the value edited. */
	public String getPropDescription() {
		return d_propDesc;
	}

	/** The value; null when mixed. */
	public IVariant<T> getValue_2() {
		return d_value;
	}

	public void setValue(IVariant<T> value) {
		d_value = value;
		showValue();
	}

	private void showValue() {
		if (d_value == null) {
			setText(guiUtil.escapeHTML(Intl.intl("<mixed>")));
			return;
		}
		List<DiscreteVariant.Entry<T>> entries = d_value.getDiscreteValues(true);
		// A single entry shows only its formatted value; several entries are joined with commas as
		// "value at time" pairs, with times in unit 1 of the current unit system.
		setText(guiUtil.escapeHTML(entries.size() == 1 ? d_editor.format(entries.get(0).val)
				: entries.stream().map(e -> String.format(Intl.intl("%1$s at %2$s"), d_editor.format(e.val), Global.format(e.t, UnitSystem.current().getUnit(1))))
						.collect(Collectors.joining(", "))));
	}

	private void edit() {
		// Parallel lists: table row i is times[i] and vals[i], and every add, remove and set keeps
		// their sizes equal.
		List<UnitDouble> times = new ArrayList<>();
		List<T> vals = new ArrayList<>();
		if (d_value != null) {
			for (DiscreteVariant.Entry<T> e : d_value.getDiscreteValues(true)) {
				times.add(e.t);
				vals.add(e.val);
			}
		}
		else {
			times.add(new UnitDouble(0, SI.SECOND));
			vals.add(d_editor.getValue());
		}
		AbstractTableModel model = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return times.size();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int col) {
				return (col == 0) ? Intl.intl("Time") : d_propDesc;
			}

			@Override
			public Object getValueAt(int row, int col) {
				return (col == 0) ? Global.format(times.get(row), UnitSystem.current().getUnit(1)) : d_editor.format(vals.get(row));
			}
		};
		JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setPreferredScrollableViewportSize(new java.awt.Dimension(260, 6 * table.getRowHeight()));
		MerlinUDF timeFld = new MerlinUDF(1, UnitDoubleVR.above(0.0, SI.SECOND, true));
		JButton add = new JButton(Intl.intl("Add"));
		JButton remove = new JButton(Intl.intl("Remove"));
		// An array so the lambdas can change it; while a row is being loaded into the field and
		// editor, their change events would otherwise run store and write half-loaded values back.
		boolean[] loading = { false };
		Runnable store = () -> {
			int row = table.getSelectedRow();
			if (loading[0] || (row < 0) || (timeFld.getValue() == null)) {
				return;
			}
			// Row 0 is pinned to time 0 so the variant has a value from the start; the selection
			// listener also disables its time field.
			times.set(row, (row == 0) ? new UnitDouble(0, SI.SECOND) : timeFld.getValue());
			vals.set(row, d_editor.getValue());
			model.fireTableRowsUpdated(row, row);
		};
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			if (row >= 0) {
				loading[0] = true;
				timeFld.setValue(times.get(row));
				timeFld.setEnabled(row > 0);
				d_editor.setValue(vals.get(row));
				loading[0] = false;
			}
			// Only rows after the first can be removed, so the table never becomes empty.
			remove.setEnabled(row > 0);
		});
		timeFld.addValueChangeListener(e -> store.run());
		java.beans.PropertyChangeListener storeEdit = e -> store.run();
		d_editor.addValueListener(storeEdit);
		add.addActionListener(e -> {
			UnitDouble last = times.get(times.size() - 1);
			// The new row comes 10 seconds after the last one and copies its value; for example, a
			// last row at 30 s gives a new row at 40 s.
			times.add(new UnitDouble(last.getValue(SI.SECOND) + 10, SI.SECOND));
			vals.add(vals.get(vals.size() - 1));
			model.fireTableDataChanged();
			table.setRowSelectionInterval(times.size() - 1, times.size() - 1);
		});
		remove.addActionListener(e -> {
			int row = table.getSelectedRow();
			if (row > 0) {
				times.remove(row);
				vals.remove(row);
				model.fireTableDataChanged();
				// Selects the row above; it exists because row > 0.
				table.setRowSelectionInterval(row - 1, row - 1);
			}
		});
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_propDesc, 9);
		JPanel pane = dlg.getDialogPane();
		pane.setLayout(new BorderLayout(6, 6));
		pane.add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel south = new JPanel();
		GridBagHelper gb = new GridBagHelper(south);
		gb.addRow(Intl.intl("Time:"), timeFld, 1.0);
		gb.addRow(d_propDesc + ":", d_editor, 1.0);
		for (String msg : d_editor.getMessages()) {
			gb.addRow(new guiLabel(guiUtil.encodeToHtmlLabel(msg)), 0);
		}
		gb.addRow(add, remove);
		pane.add(south, BorderLayout.SOUTH);
		// Selecting row 0 before the dialog shows loads it into the field and editor and sets the
		// Remove button's state.
		table.setRowSelectionInterval(0, 0);
		int status = dlg.doModal();
		// Removed whatever the result, because the editor outlives the dialog and would keep
		// writing into these lists.
		d_editor.removeValueListener(storeEdit);
		if (status != 1) {
			return;
		}
		// Writes the selected row from the field and editor once more before the entries are
		// built.
		store.run();
		List<DiscreteVariant.Entry<T>> entries = new ArrayList<>();
		for (int i = 0; i < times.size(); i++) {
			entries.add(new DiscreteVariant.Entry<>(times.get(i), vals.get(i)));
		}
		IVariant<T> old = d_value;
		d_value = VariantUtil.newVariant(entries);
		showValue();
		firePropertyChange("value", old, d_value);
	}
}
