/*
 * Builds a MultiValEditor whose entries depend on the types given: a constant editor and a table
 * editor. When the user switches kind, an entry's converter starts from the current function, or
 * from def when there is none. It returns that function unchanged if it is already of the entry's
 * kind. Otherwise it builds a simple function from the function's points in SI units. The table
 * editor shows points in the current unit system's display units and rebuilds the function from
 * those same units on save. Cell edits, Add and Remove, and the predefined-function buttons all go
 * through updateValue.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import inferno.sim.Func1d;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Makes editors of functions of one variable (a property's x and y, in the display units): a
 * constant, or a table of points (linear between them), which can be loaded from the
 * property's predefined functions.
 */
public class Function1dEditorFactory {

	/** The kinds of function offered by default. */
	public static final Collection<Class<? extends IFunction1d>> GENERAL_TYPES = List.of(ConstFunction1d.class, PiecewiseFunction1d.class);

	/** An editor that always gives a function; def gives the function to start from (may give null). */
	public static IValEditor<IFunction1d> nonNullable(Function1dProp prop, boolean inline, Supplier<IFunction1d> def,
			Collection<Class<? extends IFunction1d>> types) {
		return new MultiValEditor<>(IFunction1d.class, getEntries(prop, inline, def, types), false);
	}

	/** One entry for each kind of function of the types. */
	public static List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> getEntries(Function1dProp prop, boolean inline,
			Supplier<IFunction1d> def, Collection<Class<? extends IFunction1d>> types) {
		List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
		// Only the two classes are checked; other classes in types add no entry, and a types list
		// with neither gives no entries.
		if (types.contains(ConstFunction1d.class)) {
			entries.add(new MultiValEditor.Entry<IFunction1d, ConstFunction1d>(Intl.intl("Constant"), Intl.intl("The same value everywhere."),
					new ConstEditor(prop), f -> f instanceof ConstFunction1d, () -> true, f -> {
						// def is used only when there is no current function, and it may itself
						// return null, which points turns into no points.
						IFunction1d from = (f != null) ? f : def.get();
						if (from instanceof ConstFunction1d) {
							return (ConstFunction1d)from;
						}
						// For example, a table whose SI y values are 1.5 and 3.0 becomes the
						// constant 1.5; with no points the constant is 0.
						double[] y = points(prop, from)[1];
						return new ConstFunction1d(new UnitDouble(y.length > 0 ? y[0] : 0, SIUS.unit(prop.y.unitType)));
					}));
		}
		if (types.contains(PiecewiseFunction1d.class)) {
			entries.add(new MultiValEditor.Entry<IFunction1d, PiecewiseFunction1d>(Intl.intl("Table"), Intl.intl("Values given at points, linear between them."),
					new TableEditor(prop), f -> f instanceof PiecewiseFunction1d, () -> true, f -> {
						IFunction1d from = (f != null) ? f : def.get();
						if (from instanceof PiecewiseFunction1d) {
							return (PiecewiseFunction1d)from;
						}
						double[][] p = points(prop, from);
						// A table made from another kind starts with one point, x 0 and the first
						// y value (0 if there are none).
						return PiecewiseFunction1d.newFunction(SIUS.unit(prop.x.unitType), SIUS.unit(prop.y.unitType), 0, p[1].length > 0 ? p[1][0] : 0);
					}));
		}
		return entries;
	}

	/** The points (x, y in the SI units of the property) of the function (none for null). */
	private static double[][] points(Function1dProp prop, IFunction1d f) {
		if (f == null) {
			// Two empty arrays rather than null, so callers can read lengths without a null check.
			return new double[][] { {}, {} };
		}
		// Points come out in the SI units of the property's unit types; the table converts them to
		// display units.
		Func1d func = f.toInfernoFunction(SIUS.unit(prop.x.unitType), SIUS.unit(prop.y.unitType));
		return new double[][] { func.getX(), func.getY() };
	}

	/** Editor of a constant function. */
	private static class ConstEditor extends AValEditor<ConstFunction1d> {
		private static final long serialVersionUID = 1L;

		private final MerlinUDF d_fld;

		ConstEditor(Function1dProp prop) {
			super(ConstFunction1d.class);
			d_fld = registerEd(new MerlinUDF(prop.y.unitType, prop.y.range));
			setLayout(new BorderLayout());
			add(d_fld, BorderLayout.CENTER);
		}

		@Override
		protected void loadValue(ConstFunction1d value) {
			d_fld.setValue(value.getValue());
		}

		@Override
		protected ConstFunction1d saveValue(Mediator mediator) {
			// An empty or unreadable field gives null rather than a function.
			return (d_fld.getValue() != null) ? new ConstFunction1d(d_fld.getValue()) : null;
		}
	}

	/** Editor of a table of points, in the display units of x and y. */
	private static class TableEditor extends AValEditor<PiecewiseFunction1d> {
		private static final long serialVersionUID = 1L;

		private final Function1dProp d_prop;
		private final DefaultTableModel d_model;

		TableEditor(Function1dProp prop) {
			super(PiecewiseFunction1d.class);
			d_prop = prop;
			d_model = new DefaultTableModel(new Object[] { prop.x.name, prop.y.name }, 0) {
				private static final long serialVersionUID = 1L;

				@Override
				public Class<?> getColumnClass(int col) {
					// Declaring Double lets JTable pick numeric rendering and editing for both
					// columns.
					return Double.class;
				}
			};
			// Any change to the model, whether a cell edit, an added or removed row, or the rows
			// refilled by loadValue, calls updateValue.
			d_model.addTableModelListener(e -> updateValue());
			JTable table = new JTable(d_model);
			// The table shows 240 pixels by six rows and scrolls beyond that.
			table.setPreferredScrollableViewportSize(new java.awt.Dimension(240, 6 * table.getRowHeight()));
			JButton add = new JButton(Intl.intl("Add"));
			add.addActionListener(e -> d_model.addRow(new Object[] { 0.0, 0.0 }));
			JButton remove = new JButton(Intl.intl("Remove"));
			remove.addActionListener(e -> {
				int row = table.getSelectedRow();
				// Nothing is removed without a selected row, and the last row is never removed
				// this way, so the button leaves at least one point.
				if ((row >= 0) && (d_model.getRowCount() > 1)) {
					d_model.removeRow(row);
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			buttons.add(add);
			buttons.add(remove);
			if (prop.predefined != null) {
				for (Function1dProp.PredefFunction predef : prop.predefined) {
					JButton load = new JButton(predef.label);
					load.addActionListener(e -> {
						// The predefined function is sampled in SI units and loaded into the table
						// through setValue; updateValue then makes it the editor's value.
						setValue(PiecewiseFunction1d.newFunction(predef.function.toInfernoFunction(
								SIUS.unit(prop.x.unitType), SIUS.unit(prop.y.unitType))));
						updateValue();
					});
					buttons.add(load);
				}
			}
			setLayout(new BorderLayout(0, 4));
			add(new JScrollPane(table), BorderLayout.CENTER);
			add(buttons, BorderLayout.SOUTH);
		}

		private Unit unit(Function1dProp.Var v) {
			// Both loadValue and saveValue use this unit, so numbers are read back in the units
			// they were shown in.
			return UnitSystem.current().getUnit(v.unitType);
		}

		@Override
		protected void loadValue(PiecewiseFunction1d value) {
			double[][] p = points(d_prop, value);
			// Clears the old rows before refilling, so a shorter function leaves no stale rows.
			d_model.setRowCount(0);
			for (int i = 0; i < p[0].length; i++) {
				// Each SI value is converted to the display unit; for example, 120 in the SI unit
				// shows as 2 when the display unit is 60 times larger.
				d_model.addRow(new Object[] { UnitDouble.convert(p[0][i], SIUS.unit(d_prop.x.unitType), unit(d_prop.x)),
						UnitDouble.convert(p[1][i], SIUS.unit(d_prop.y.unitType), unit(d_prop.y)) });
			}
		}

		@Override
		protected PiecewiseFunction1d saveValue(Mediator mediator) {
			int n = d_model.getRowCount();
			// x and y are interleaved, so rows (0, 1) and (5, 2) give {0, 1, 5, 2}.
			double[] xy = new double[2 * n];
			for (int i = 0; i < n; i++) {
				Object x = d_model.getValueAt(i, 0);
				Object y = d_model.getValueAt(i, 1);
				// One blank or non-numeric cell makes the whole table invalid, and the editor
				// gives null.
				if (!(x instanceof Number) || !(y instanceof Number)) {
					return null;
				}
				xy[2 * i] = ((Number)x).doubleValue();
				xy[2 * i + 1] = ((Number)y).doubleValue();
			}
			// The numbers are passed with the display units they were typed in, not the SI units.
			return PiecewiseFunction1d.newFunction(unit(d_prop.x), unit(d_prop.y), xy);
		}
	}
}
