/*
 * Collects the settings for new elevators. load copies the stored action properties into the
 * fields, the user edits them, validateData checks the floors and the name, and save writes the
 * fields back to the same properties. The nested TimingPnl converts between a velocity timing
 * model and its speed and acceleration fields, and it can also be built with scenario labels.
 */
package merlin.gui;

import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import merlin.Intl;
import merlin.actions.CreateElevator.ActionProps;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.labels.ILabelGenerator;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * The settings of new elevators made from rooms: name, type, the floors served, nominal load,
 * call distance, door open and close time, double deck and the timing of the car's travel.
 */
public class NewElevatorDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_name = new guiTextField();
	private final guiComboBox<ElevatorType> d_type = guiUtil.newEnumCombo(ElevatorType.class);
	private final BasicFloorComboBox d_bottom;
	private final BasicFloorComboBox d_top;
	private final MerlinUDF d_load = new MerlinUDF(9, UnitDoubleVR.above(0.0, merlin.unitsystem.SIUS.unit(9), false));
	private final MerlinUDF d_callDist = new MerlinUDF(0, UnitDoubleVR.above(0.0, SI.METER, true));
	private final MerlinUDF d_openClose = new MerlinUDF(1, UnitDoubleVR.above(0.0, SI.SECOND, true));
	private final guiCheckBox d_doubleDeck = new guiCheckBox(Intl.intl("Double deck"));
	private final TimingPnl d_timing;

	public NewElevatorDlg(JFrame owner, MerlinData md) {
		super(owner, Intl.intl("New Elevator"), 9);
		d_bottom = new BasicFloorComboBox(md);
		d_top = new BasicFloorComboBox(md);
		// An empty object list and no label generator give plain labels; the panel starts with the
		// default model's values.
		d_timing = new TimingPnl(List.of(), null);
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_name, 1.0);
		gb.addRow(Intl.intl("Type:"), d_type, 1.0);
		gb.addRow(Intl.intl("Bottom Floor:"), d_bottom, 1.0);
		gb.addRow(Intl.intl("Top Floor:"), d_top, 1.0);
		gb.addRow(Intl.intl("Nominal Load:"), d_load, 1.0);
		gb.addRow(Intl.intl("Call Distance:"), d_callDist, 1.0);
		gb.addRow(Intl.intl("Open + Close Time:"), d_openClose, 1.0);
		gb.addRow(d_doubleDeck, 0);
		gb.addRow(d_timing, 0);
	}

	/** Shows the settings of the last elevators made, for elevators from the rooms. */
	public void load(MerlinData md, Collection<EgressRoom> rooms, ActionProps props) {
		d_name.setText(props.get(ActionProps.PROP_NAME));
		d_type.setSelectedItem(props.get(ActionProps.PROP_TYPE));
		List<Floor> floors = List.copyOf(md.floors.flatten(Floor.class));
		Floor bottom = props.get(ActionProps.PROP_BOTTOM_FLOOR);
		Floor top = props.get(ActionProps.PROP_TOP_FLOOR);
		// With no stored floor, the bottom combo picks its first item and the top combo its last;
		// a stored floor is selected as it is. The floor list here only tells whether the model
		// has any floors at all.
		d_bottom.setSelectedItem(((bottom == null) && !floors.isEmpty()) ? d_bottom.getItemAt(0) : bottom);
		d_top.setSelectedItem(((top == null) && !floors.isEmpty()) ? d_top.getItemAt(d_top.getItemCount() - 1) : top);
		d_load.setValue(props.get(ActionProps.PROP_NOMINAL_LOAD));
		d_callDist.setValue(props.get(ActionProps.PROP_CALL_DISTANCE));
		d_openClose.setValue(props.get(ActionProps.PROP_OPEN_CLOSE_TIME));
		d_doubleDeck.setSelected(props.get(ActionProps.PROP_DOUBLE_DECK));
		d_timing.load(props.get(ActionProps.PROP_TIMING_MODEL));
		// Clears the modified flag the setters raised, so loading alone does not count as an edit.
		setModified(false);
	}

	/** Stores the settings entered. */
	public void save(MerlinData md, ActionProps props) {
		props.set(ActionProps.PROP_NAME, d_name.getText());
		props.set(ActionProps.PROP_TYPE, (ElevatorType)d_type.getSelectedItem());
		props.set(ActionProps.PROP_BOTTOM_FLOOR, (Floor)d_bottom.getSelectedItem());
		props.set(ActionProps.PROP_TOP_FLOOR, (Floor)d_top.getSelectedItem());
		// A MerlinUDF whose text was not touched returns the exact value it was given, so saving
		// unedited fields does not round them through their displayed text.
		props.set(ActionProps.PROP_NOMINAL_LOAD, d_load.getValue());
		props.set(ActionProps.PROP_CALL_DISTANCE, d_callDist.getValue());
		props.set(ActionProps.PROP_OPEN_CLOSE_TIME, d_openClose.getValue());
		props.set(ActionProps.PROP_DOUBLE_DECK, d_doubleDeck.isSelected());
		props.set(ActionProps.PROP_TIMING_MODEL, d_timing.save());
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		Floor bottom = (Floor)d_bottom.getSelectedItem();
		Floor top = (Floor)d_top.getSelectedItem();
		// The bottom floor's working Z must be strictly below the top's. Choosing the same floor
		// for both gives compareTo 0 and fails, as does a missing floor or an empty name.
		if ((bottom == null) || (top == null) || (bottom.getWorkingZ().compareTo(top.getWorkingZ()) >= 0) || d_name.getText().isEmpty()) {
			if (showWarn) {
				showMessageBox(Intl.intl("Give a name, and a bottom floor below the top floor."));
			}
			return false;
		}
		return true;
	}

	/** The timing of an elevator car's travel: its top speed and its acceleration. */
	public static class TimingPnl extends guiPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Metres per second squared, used both as the field's unit and to read its value back.
		 */
		private static final Unit ACCEL = SI.METER.divide(SI.SECOND.pow(2));

		private final MerlinUDF d_speed = new MerlinUDF(5, UnitDoubleVR.above(0.0, SI.METER.divide(SI.SECOND), false));
		private final MerlinUDF d_accel = new MerlinUDF(ACCEL, UnitDoubleVR.above(0.0, ACCEL, false));

		/** With labels, the labels show whether the active scenario customizes the timing of the objects. */
		public TimingPnl(Collection<? extends IMerlinObj> objs, ILabelGenerator labels) {
			GridBagHelper gb = new GridBagHelper(this);
			String speed = Intl.intl("Car Speed:");
			String accel = Intl.intl("Car Acceleration:");
			// Both rows are labelled against the one timing-model property, so the scenario
			// marking covers speed and acceleration together.
			gb.addRow((labels != null) ? labels.lbl(Elevator.PROP_TIMING_MODEL, speed, null) : speed, d_speed, 1.0);
			gb.addRow((labels != null) ? labels.lbl(Elevator.PROP_TIMING_MODEL, accel, null) : accel, d_accel, 1.0);
			load(IElevatorTimingModel.DEF_MODEL);
		}

		/** Shows the model (the default's values for a model of discharge times). */
		public void load(IElevatorTimingModel model) {
			// Any model that is not a velocity model, null included, shows the default model's
			// speed and acceleration, with the default cast to a velocity model.
			IElevatorTimingModel.VelocityModel vm = (model instanceof IElevatorTimingModel.VelocityModel)
					? (IElevatorTimingModel.VelocityModel)model : (IElevatorTimingModel.VelocityModel)IElevatorTimingModel.DEF_MODEL;
			d_speed.setValue(new UnitDouble(vm.speed, SI.METER.divide(SI.SECOND)));
			d_accel.setValue(new UnitDouble(vm.accel, ACCEL));
		}

		public IElevatorTimingModel save() {
			// Builds a velocity model whatever kind of model was loaded: speed is read in metres
			// per second and acceleration in metres per second squared.
			return new IElevatorTimingModel.VelocityModel(d_speed.getValue().getValue(SI.METER.divide(SI.SECOND)), d_accel.getValue().getValue(ACCEL));
		}
	}
}
