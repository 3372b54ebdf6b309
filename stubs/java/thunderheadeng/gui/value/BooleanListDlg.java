/*
 * Replacement of the maker's library class thunderheadeng.gui.value.BooleanListDlg, written from
 * the project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.Intl;
import thunderheadeng.gui.guiDialog;

/**
 * Dialog that lists objects, each with a check box, for the user to choose some of them.
 * Objects can be shown chosen, or disabled (not choosable).
 */
public class BooleanListDlg<T> extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final List<T> d_objs = new ArrayList<>();
	private final List<Boolean> d_checked = new ArrayList<>();
	private final List<Boolean> d_enabled = new ArrayList<>();
	private final BiFunction<? super T, Boolean, String> d_name;
	private final boolean d_allowNone;
	private final boolean d_sorted;
	private final Model d_model = new Model();

	/**
	 * header names the objects' column and desc is shown above the list, which shows rows at
	 * once; with allowNone the user may choose no object. The name function names an object
	 * (given whether it is chosen); with sorted the objects are listed by name.
	 */
	public BooleanListDlg(Window owner, String title, String header, String desc, int rows, boolean allowNone,
			TableCellRenderer renderer, BiFunction<? super T, Boolean, String> name, boolean sorted) {
		super(owner, title, 9);
		d_name = name;
		d_allowNone = allowNone;
		d_sorted = sorted;
		JTable table = new JTable(d_model);
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		table.getColumnModel().getColumn(1).setHeaderValue(header);
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		table.setPreferredScrollableViewportSize(new Dimension(300, rows * table.getRowHeight()));
		getDialogPane().setLayout(new BorderLayout(6, 6));
		getDialogPane().add(new JLabel(desc), BorderLayout.NORTH);
		getDialogPane().add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void setAvailObjs(Collection<? extends T> objs) {
		List<T> list = new ArrayList<>(objs);
		if (d_sorted) {
			list.sort(Comparator.comparing(o -> d_name.apply(o, false), String.CASE_INSENSITIVE_ORDER));
		}
		d_objs.clear();
		d_objs.addAll(list);
		d_checked.clear();
		d_enabled.clear();
		for (int i = 0; i < d_objs.size(); i++) {
			d_checked.add(false);
			d_enabled.add(true);
		}
		d_model.fireTableDataChanged();
	}

	/** Checks the chosen objects and disables the disabled ones (the others are unchecked). */
	public void setObjectSelectionState(Set<? extends T> chosen, Set<?> disabled) {
		for (int i = 0; i < d_objs.size(); i++) {
			d_checked.set(i, chosen.contains(d_objs.get(i)));
			d_enabled.set(i, !disabled.contains(d_objs.get(i)));
		}
		d_model.fireTableDataChanged();
	}

	/** The chosen objects of the type. */
	public <S> List<S> getSelectedObjs(Class<S> type) {
		List<S> result = new ArrayList<>();
		for (int i = 0; i < d_objs.size(); i++) {
			if (d_checked.get(i) && type.isInstance(d_objs.get(i))) {
				result.add(type.cast(d_objs.get(i)));
			}
		}
		return result;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		if (!d_allowNone && !d_checked.contains(true)) {
			if (showWarn) {
				showMessageBox(Intl.intl("Choose at least one."));
			}
			return false;
		}
		return true;
	}

	private class Model extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return d_objs.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return (col == 0) ? Boolean.class : Object.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return (col == 0) && d_enabled.get(row);
		}

		@Override
		public Object getValueAt(int row, int col) {
			return (col == 0) ? d_checked.get(row) : d_objs.get(row);
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			d_checked.set(row, (Boolean)value);
			setModified(true);
		}
	}
}
