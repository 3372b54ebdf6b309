/*
 * Lets the user set percentages for a random choice among objects and stores the result as an urn
 * of weights. The current urn is kept in d_urn, where null shows as mixed; loadValue sets it,
 * setValue(null) clears it and saveValue returns it. edit builds the rows from the extra objects
 * and then the filtered objects under the root, and turns the existing weights into percentages.
 * It then lets the user change them in a modal table. On OK it turns the positive percentages back
 * into weights, builds a new urn and calls updateValue.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Editor of a random choice among objects (e.g. the profiles of occupants a source makes): a
 * button naming the objects with their shares, which opens a table of the objects (the extra
 * choices first, then those under the root) and the percentage of each.
 */
public class DistributionEditor<T> extends AValEditor<IUrn<T>> {
	private static final long serialVersionUID = 1L;

	private final MerlinData d_md;
	private final String d_title;
	private final Composite<?> d_root;
	private final Class<T> d_type;
	/**
	 * Never null, because a missing filter is replaced by one that accepts every object.
	 */
	private final Predicate<? super T> d_filter;
	private final Function<MerlinData, Set<T>> d_extra;
	private final HTMLBtn d_btn = new HTMLBtn("");
	private IUrn<T> d_urn;

	@SuppressWarnings("unchecked")
	public DistributionEditor(MerlinData md, String title, Composite<?> root, Class<T> type, Predicate<? super T> filter,
			Function<MerlinData, Set<T>> extra) {
		super((Class<IUrn<T>>)(Class<?>)IUrn.class);
		d_md = md;
		d_title = title;
		d_root = root;
		d_type = type;
		d_filter = (filter != null) ? filter : o -> true;
		d_extra = extra;
		setLayout(new BorderLayout());
		add(d_btn, BorderLayout.CENTER);
		d_btn.addActionListener(e -> edit());
		showValue();
	}

	private void showValue() {
		d_btn.setText(guiUtil.escapeHTML((d_urn != null) ? d_urn.format2(MerlinUtil::getName) : Intl.intl("<mixed>")));
	}

	private void edit() {
		List<T> objs = new ArrayList<>(d_extra.apply(d_md));
		// Objects already listed as extras are skipped, so each object gets only one row.
		d_root.flatten(d_type).stream().filter(d_filter).filter(o -> !objs.contains(o)).forEach(objs::add);
		// Weights are divided by their sum, so they need not add up to 1: weights 1 and 3 show as
		// 25% and 75%.
		double total = (d_urn != null) ? d_urn.getWeights().values().stream().mapToDouble(Double::doubleValue).sum() : 0;
		double[] pct = new double[objs.size()];
		for (int i = 0; i < objs.size(); i++) {
			Double w = (d_urn != null) ? d_urn.getWeights().get(objs.get(i)) : null;
			// Objects with no weight in the urn start at 0%, as does every object when the urn is
			// null or its weights sum to zero.
			pct[i] = ((w != null) && (total > 0)) ? 100.0 * w / total : 0;
		}
		AbstractTableModel model = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return objs.size();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int col) {
				return (col == 0) ? d_title : Intl.intl("Percent");
			}

			@Override
			public Class<?> getColumnClass(int col) {
				return (col == 0) ? String.class : Double.class;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return col == 1;
			}

			@Override
			public Object getValueAt(int row, int col) {
				return (col == 0) ? MerlinUtil.getName(objs.get(row)) : pct[row];
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				// Negative entries are clamped to 0, which leaves that object out of the urn on
				// OK.
				pct[row] = Math.max(0, ((Number)value).doubleValue());
			}
		};
		JTable table = new JTable(model);
		table.setPreferredScrollableViewportSize(new java.awt.Dimension(300, 10 * table.getRowHeight()));
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, 9) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				// A cell still being edited is committed first, so the sum below includes the
				// value just typed.
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				// At least one share must be positive; otherwise the urn would have no weights at
				// all.
				if (java.util.Arrays.stream(pct).sum() <= 0) {
					if (showWarn) {
						showMessageBox(Intl.intl("Give at least one a percentage above 0."));
					}
					return false;
				}
				return super.validateData(showWarn, allowModify);
			}
		};
		dlg.getDialogPane().setLayout(new BorderLayout());
		dlg.getDialogPane().add(new JScrollPane(table), BorderLayout.CENTER);
		// Cancel keeps d_urn as it was and fires no update.
		if (dlg.doModal() != 1) {
			return;
		}
		Map<T, Double> weights = new LinkedHashMap<>();
		for (int i = 0; i < objs.size(); i++) {
			if (pct[i] > 0) {
				// Only positive rows enter the map, as fractions of 100 stored as typed: 25
				// becomes 0.25. Rows at 30 and 30 give two weights of 0.3, whatever the total.
				weights.put(objs.get(i), pct[i] / 100.0);
			}
		}
		d_urn = UrnUtil.newUrn(weights);
		showValue();
		updateValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_btn.setEnabled(enabled);
	}

	@Override
	public void setValue(IUrn<T> value) {
		super.setValue(value);
		if (value == null) {
			d_urn = null;
			showValue();
		}
	}

	@Override
	protected void loadValue(IUrn<T> value) {
		d_urn = value;
		showValue();
	}

	@Override
	protected IUrn<T> saveValue(Mediator mediator) {
		return d_urn;
	}
}
