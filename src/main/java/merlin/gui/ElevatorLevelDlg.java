/*
 * Shows a table of the floors served by one or more elevators, lowest working height first,
 * together with a timing panel. Each row has the floor's distance and editable door open, door
 * close and delay times. Times are held per floor in d_times as seconds, null where blank. After
 * the dialog closes, getLevelData returns only floors whose edited times differ from the level
 * data passed in. getTimingModel returns the panel's model only if speed or acceleration changed
 * since loading.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.SI;

import common.data.IElevatorTimingModel;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.labels.ILabelGenerator;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/**
 * The levels of elevators: for each floor served, its distance from the discharge level and the
 * door open, door close and delay times (blank where the elevators differ), and the timing of
 * the car's travel. Only what the user changes is given back.
 */
public class ElevatorLevelDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final List<Floor> d_floors = new ArrayList<>();
	/**
	 * Distances per floor in meters, as the table converts them; the keys of this map decide which
	 * floors are listed.
	 */
	private final Map<Floor, Double> d_dists;
	private final Map<Floor, Elevator.LevelData> d_orig;
	/**
	 * Identity map from each floor to its open, close and delay seconds, in that order; any slot
	 * may be null, meaning blank.
	 */
	private final Map<Floor, Double[]> d_times = new IdentityHashMap<>();
	private final NewElevatorDlg.TimingPnl d_timing;
	private final JTable d_table;
	private final IElevatorTimingModel d_loadedTiming;

	public ElevatorLevelDlg(Window owner, ILabelGenerator labels, Collection<Elevator> elevators, Map<Floor, Elevator.LevelData> levelData,
			Map<Floor, Double> levelDists, IElevatorTimingModel timing) {
		super(owner, Intl.intl("Elevator Levels"), 9);
		d_dists = levelDists;
		d_orig = levelData;
		d_floors.addAll(levelDists.keySet());
		d_floors.sort(Comparator.comparing(Floor::getWorkingZ));
		for (Floor f : d_floors) {
			Elevator.LevelData ld = levelData.get(f);
			// A floor missing from the level data gets three blanks, and a null time in its
			// LevelData gives a blank in that slot.
			d_times.put(f, (ld == null) ? new Double[3] : new Double[] { secs(ld.openTime), secs(ld.closeTime), secs(ld.delay) });
		}
		JTable table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;
			private final String[] d_cols = { Intl.intl("Floor"), Intl.intl("Distance"), Intl.intl("Open Time (s)"), Intl.intl("Close Time (s)"),
					Intl.intl("Delay (s)") };

			@Override
			public int getRowCount() {
				return d_floors.size();
			}

			@Override
			public int getColumnCount() {
				return d_cols.length;
			}

			@Override
			public String getColumnName(int col) {
				return d_cols[col];
			}

			@Override
			public Class<?> getColumnClass(int col) {
				return (col < 2) ? String.class : Double.class;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return col >= 2;
			}

			@Override
			public Object getValueAt(int row, int col) {
				Floor f = d_floors.get(row);
				if (col == 0) {
					return f.getName();
				}
				if (col == 1) {
					Double d = d_dists.get(f);
					// The distance is converted from meters to a unit of the current unit system
					// for display; a floor with no distance shows blank.
					return (d == null) ? "" : thunderheadeng.util.Global.format(new UnitDouble(d, SI.METER), UnitSystem.current().getUnit(0));
				}
				// Columns 2 to 4 map to slots 0 to 2 of the floor's time array.
				return d_times.get(f)[col - 2];
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				// Clearing a cell stores null, which shows as blank; negative times are clamped to
				// 0.
				d_times.get(d_floors.get(row))[col - 2] = (value != null) ? Math.max(0, ((Number)value).doubleValue()) : null;
			}
		});
		table.setPreferredScrollableViewportSize(new java.awt.Dimension(480, 8 * table.getRowHeight()));
		d_timing = new NewElevatorDlg.TimingPnl(elevators, labels);
		if (timing != null) {
			d_timing.load(timing);
		}
		getDialogPane().setLayout(new BorderLayout(6, 6));
		getDialogPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getDialogPane().add(d_timing, BorderLayout.SOUTH);
		d_table = table;
		// Snapshot of the timing as loaded, so getTimingModel can tell whether the user changed
		// it.
		d_loadedTiming = d_timing.save();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// A cell still being edited is committed before validation, so its value is not lost on
		// OK.
		if (d_table.isEditing()) {
			d_table.getCellEditor().stopCellEditing();
		}
		return super.validateData(showWarn, allowModify);
	}

	private static Double secs(UnitDouble t) {
		return (t != null) ? t.getValue(SI.SECOND) : null;
	}

	private static UnitDouble ud(Double s, UnitDouble def) {
		return (s != null) ? new UnitDouble(s, SI.SECOND) : def;
	}

	/** The level data of the floors the user changed. */
	public Map<Floor, Elevator.LevelData> getLevelData() {
		Map<Floor, Elevator.LevelData> result = new IdentityHashMap<>();
		for (Floor f : d_floors) {
			Double[] t = d_times.get(f);
			Elevator.LevelData orig = d_orig.get(f);
			// A floor whose three times are all blank is left out, so floors where the elevators
			// differ are untouched unless edited.
			if ((t[0] == null) && (t[1] == null) && (t[2] == null)) {
				continue;
			}
			// Blank slots next to filled ones get defaults: the elevator's default door times and
			// a delay of 0 s. For example, entering only open = 5 gives 5 s, the default close
			// time and a 0 s delay.
			Elevator.LevelData ld = new Elevator.LevelData(ud(t[0], Elevator.DEFAULT_OPEN_DOOR_TIME), ud(t[1], Elevator.DEFAULT_CLOSE_DOOR_TIME),
					ud(t[2], new UnitDouble(0, SI.SECOND)));
			// Rebuilt data equal to the original is dropped, so only floors the user actually
			// changed are returned.
			if (!Objects.equals(ld, orig)) {
				result.put(f, ld);
			}
		}
		return result;
	}

	/** The timing model when the user changed it, else null. */
	public IElevatorTimingModel getTimingModel() {
		IElevatorTimingModel t = d_timing.save();
		IElevatorTimingModel.VelocityModel vm = (IElevatorTimingModel.VelocityModel)d_loadedTiming;
		IElevatorTimingModel.VelocityModel nm = (IElevatorTimingModel.VelocityModel)t;
		// Only speed and acceleration are compared, and null means the timing is unchanged.
		return ((vm.speed == nm.speed) && (vm.accel == nm.accel)) ? null : t;
	}
}
