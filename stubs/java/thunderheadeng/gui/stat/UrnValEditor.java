/*
 * Replacement of the maker's library class thunderheadeng.gui.stat.UrnValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.stat;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.Intl;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Editor of an urn: a table of values and their weights (values drawn in proportion to their
 * weights), with a note below it.
 */
public class UrnValEditor<T> extends AValEditor<IUrn<T>> {
	private static final long serialVersionUID = 1L;

	private final DefaultTableModel d_model;
	private final JTable d_table;

	/** The values are shown in a column with the title and width, edited and shown by the given editor and renderer. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public UrnValEditor(Class<T> type, String title, String note, int width, TableCellEditor editor, TableCellRenderer renderer) {
		super((Class)IUrn.class);
		d_model = new DefaultTableModel(new Object[] {title, Intl.intl("Weight")}, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int col) {
				return (col == 1) ? Double.class : Object.class;
			}
		};
		d_table = new JTable(d_model);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(width);
		d_table.getColumnModel().getColumn(0).setCellEditor(editor);
		d_table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		d_model.addTableModelListener(e -> updateValue());

		JButton add = new JButton(Intl.intl("Add"));
		add.addActionListener(e -> d_model.addRow(new Object[] {null, 1.0}));
		JButton remove = new JButton(Intl.intl("Remove"));
		remove.addActionListener(e -> {
			int[] rows = d_table.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--) {
				d_model.removeRow(rows[i]);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(add);
		buttons.add(remove);

		setLayout(new BorderLayout(4, 4));
		add(new JScrollPane(d_table), BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(new JLabel("<html>" + note + "</html>"), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	@Override
	protected void loadValue(IUrn<T> value) {
		d_model.setRowCount(0);
		for (Map.Entry<T, Double> e : value.getWeights().entrySet()) {
			d_model.addRow(new Object[] {e.getKey(), e.getValue()});
		}
	}

	/** The urn of the rows that have a value and a positive weight. */
	@SuppressWarnings("unchecked")
	@Override
	protected IUrn<T> saveValue(Mediator mediator) {
		if (d_table.isEditing()) {
			d_table.getCellEditor().stopCellEditing();
		}
		Map<T, Double> weights = new LinkedHashMap<>();
		for (int r = 0; r < d_model.getRowCount(); r++) {
			Object v = d_model.getValueAt(r, 0);
			Object w = d_model.getValueAt(r, 1);
			if ((v != null) && (w instanceof Double) && ((Double)w > 0)) {
				weights.merge((T)v, (Double)w, Double::sum);
			}
		}
		return UrnUtil.newUrn(weights);
	}
}
