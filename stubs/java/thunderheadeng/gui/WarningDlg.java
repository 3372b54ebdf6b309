/*
 * Replacement of the maker's library class thunderheadeng.gui.WarningDlg, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

/** Dialog that lists the warnings of a report in a table, under a message. */
public class WarningDlg<W extends IWarning> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** How grave the warnings are; it chooses the message's icon. */
	public enum Severity {
		ERROR,
		WARNING
	}

	private final WarningReport<W> d_report;
	private final List<W> d_warnings;
	private final JLabel d_message;
	private final JTable d_table;
	private final Model d_model = new Model();

	public WarningDlg(Window owner, String title, String message, WarningReport<W> report, int buttons, Severity severity) {
		super(owner, title, buttons);
		d_report = report;
		d_warnings = new ArrayList<>(report.getWarnings());
		d_message = new JLabel(message, UIManager.getIcon((severity == Severity.ERROR) ? "OptionPane.errorIcon" : "OptionPane.warningIcon"), JLabel.LEADING);
		d_table = new JTable(d_model);
		d_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void setValue(Object value) {
				super.setValue((value != null) ? "<html>" + value + "</html>" : "");
			}
		});
		TableRowSorter<Model> sorter = new TableRowSorter<>(d_model);
		sorter.setSortKeys(List.of(new RowSorter.SortKey(report.getSortColumn(), SortOrder.ASCENDING)));
		d_table.setRowSorter(sorter);
		d_table.setPreferredScrollableViewportSize(new Dimension(700, 250));
		getDialogPane().setLayout(new BorderLayout(6, 6));
		getDialogPane().add(d_message, BorderLayout.NORTH);
		getDialogPane().add(new JScrollPane(d_table), BorderLayout.CENTER);
	}

	public JTable getTable() {
		return d_table;
	}

	public void setMessage(String message) {
		d_message.setText(message);
	}

	/** The warnings of the selected rows. */
	public List<W> getSelectedWarnings() {
		List<W> result = new ArrayList<>();
		for (int row : d_table.getSelectedRows()) {
			result.add(d_warnings.get(d_table.convertRowIndexToModel(row)));
		}
		return result;
	}

	/** Drops the warnings the test accepts. */
	public void removeIf(Predicate<? super W> test) {
		if (d_warnings.removeIf(test)) {
			d_model.fireTableDataChanged();
		}
	}

	private class Model extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return d_warnings.size();
		}

		@Override
		public int getColumnCount() {
			return d_report.getInfoTypes().length;
		}

		@Override
		public String getColumnName(int col) {
			return d_report.getInfoDescriptions()[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			return d_warnings.get(row).getInfo(d_report.getInfoTypes()[col]);
		}
	}
}
