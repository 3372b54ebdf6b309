package merlin.actions;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

/**
 * Simulation, Simulation Parameters: a sheet of the simulation parameters of the active scenario.
 * Switches, choices, numbers, quantities (in their stored unit) and texts are edited in place;
 * other values are shown. OK applies the changes as one undo entry.
 */
public class EditSimParams extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new EditSimParams(), Intl.intl("Simulation &Parameters...,-,Edit the simulation parameters"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		editProps(app, md, md.simParams, Intl.intl("Simulation Parameters"));
	}

	/** Shows the sheet of the object's displayable properties; OK applies the changes with undo. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void editProps(MerlinApp app, MerlinData md, IMerlinObj obj, String title)
	{
		List<IDisplayProp> props = new ArrayList<>();
		for (TypedProp<?> p : obj.getSupportedProps(IMerlinObj.SupportMode.LOCAL_ONLY))
			if (p instanceof IDisplayProp<?> dp)
				props.add(dp);
		Map<IDisplayProp, Object> values = new LinkedHashMap<>();
		for (IDisplayProp p : props)
			values.put(p, obj.get(p.asProp()));
		// the rows edited are those whose value differs from the one shown; a group's row, whose
		// value is its members', changes with them but is not edited
		Map<IDisplayProp, Object> shown = new LinkedHashMap<>(values);
		if (!showSheet(app.getActiveFrame(), title, props, IDisplayProp::getDisplayName, values, (p, v) -> p.formatValue(obj, v)))
			return;
		try (MerlinData.WriteLock lock = md.lockWrite(); var undo = Undo.begin(md, title))
		{
			values.forEach((p, v) -> {
				if (!Objects.equals(v, shown.get(p)))
				{
					Undo.insertUndoEntry_propRestore(md, obj, p.asProp());
					obj.set(p.asProp(), v);
				}
			});
		}
	}

	/**
	 * A modal sheet of named values that the user edits in the values map; returns whether OK
	 * closed it. Values of other types than switches, choices, numbers, quantities and texts are
	 * shown formatted and cannot be changed.
	 */
	static <K> boolean showSheet(Window owner, String title, List<K> keys, Function<K, String> name, Map<K, Object> values, BiFunction<K, Object, String> format)
	{
		AbstractTableModel model = new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount()
			{
				return keys.size();
			}

			@Override
			public int getColumnCount()
			{
				return 3;
			}

			@Override
			public String getColumnName(int col)
			{
				return new String[] { Intl.intl("Name"), Intl.intl("Value"), Intl.intl("Unit") }[col];
			}

			@Override
			public Object getValueAt(int row, int col)
			{
				K key = keys.get(row);
				Object v = values.get(key);
				if (col == 0)
					return name.apply(key);
				if (col == 2)
					return (v instanceof UnitDouble ud) ? ud.getUnit().toString() : "";
				if (v instanceof UnitDouble ud)
					return ud.getValue(ud.getUnit());
				return isEditable(v) ? v : format.apply(key, v);
			}

			@Override
			public boolean isCellEditable(int row, int col)
			{
				return col == 1 && isEditable(values.get(keys.get(row)));
			}

			@Override
			public void setValueAt(Object val, int row, int col)
			{
				K key = keys.get(row);
				Object old = values.get(key);
				String text = String.valueOf(val).trim();
				try
				{
					values.put(key, (old instanceof UnitDouble ud) ? new UnitDouble(Double.parseDouble(text), ud.getUnit())
							: (old instanceof Integer) ? Integer.valueOf(text)
							: (old instanceof Long) ? Long.valueOf(text)
							: (old instanceof Double) ? Double.valueOf(text)
							: (old instanceof Float) ? Float.valueOf(text)
							: val);
				}
				catch (NumberFormatException e)
				{
					// the entry is not a number: the value stays
				}
				fireTableCellUpdated(row, col);
			}
		};
		JTable table = new JTable(model)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public TableCellEditor getCellEditor(int row, int col)
			{
				Object v = values.get(keys.get(row));
				if (v instanceof Enum<?> e)
					return new DefaultCellEditor(new JComboBox<>(e.getDeclaringClass().getEnumConstants()));
				return (v instanceof Boolean) ? getDefaultEditor(Boolean.class) : super.getCellEditor(row, col);
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int col)
			{
				return (col == 1 && values.get(keys.get(row)) instanceof Boolean) ? getDefaultRenderer(Boolean.class) : super.getCellRenderer(row, col);
			}
		};
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(560, 420));
		guiDialog dlg = new guiDialog(owner, title, 0x1 | 0x8);
		dlg.getDialogPane().add(scroll);
		boolean ok = dlg.doModal() == 0x1;
		if (ok && table.isEditing())
			table.getCellEditor().stopCellEditing();
		return ok;
	}

	private static boolean isEditable(Object v)
	{
		return v instanceof Boolean || v instanceof Enum<?> || v instanceof Number || v instanceof UnitDouble || v instanceof String;
	}
}
