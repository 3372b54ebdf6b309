/*
 * Edits a SpeedInSmokeConfig with a mode combo, a visibility threshold, a function-type combo and
 * one function editor per function type, stacked in a CardLayout. Only the CUSTOM mode enables the
 * threshold, the function type and the function editors, and the function type picks the card
 * shown. A change in either combo refreshes the enabled state and re-reads the value, and every
 * value change calls the Comm's changedUpdate. Saving reads the function of the selected type
 * only.
 */
package merlin.gui.agents;

import java.awt.CardLayout;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.jscience.physics.units.SI;

import common.data.SpeedInSmoke;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile.SpeedInSmokeConfig;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;

/**
 * Editor of how smoke slows an occupant: disabled, standard, or custom (below a visibility
 * threshold, a speed or fraction of speed given as a function of visibility). Each change is told
 * to the comm.
 */
public class SpeedInSmokeEditor extends AValEditor<SpeedInSmokeConfig> {
	private static final long serialVersionUID = 1L;

	private final Comm d_comm;
	private final guiComboBox<SpeedInSmoke.Mode> d_mode = guiUtil.newCombo(m -> new Pair<>(m.name, null), SpeedInSmoke.Mode.values());
	private final MerlinUDF d_threshold = new MerlinUDF(0, UnitDoubleVR.above(0.0, SI.METER, true));
	private final guiComboBox<SpeedInSmoke.FuncType> d_funcType = guiUtil.newCombo(t -> new Pair<>(t.name, null), SpeedInSmoke.FuncType.values());
	private final Map<SpeedInSmoke.FuncType, IValEditor<IFunction1d>> d_funcs = new EnumMap<>(SpeedInSmoke.FuncType.class);
	private final JPanel d_cards = new JPanel(new CardLayout());

	public SpeedInSmokeEditor(Comm comm) {
		super(SpeedInSmokeConfig.class);
		d_comm = comm;
		for (SpeedInSmoke.FuncType t : SpeedInSmoke.FuncType.values()) {
			// One function property per function type, with visibility in meters as input. The
			// output uses unit code 5 for AS_GIVEN and 11 otherwise, and only piecewise functions
			// are offered.
			Function1dProp prop = new Function1dProp("SpeedInSmoke." + t.name(), "", null, t.name, null, t.name, null,
					new Function1dProp.Var(Intl.intl("Visibility"), 0, UnitDoubleVR.above(0.0, SI.METER, true)),
					new Function1dProp.Var(t.name, (t == SpeedInSmoke.FuncType.AS_GIVEN) ? 5 : 11, UnitDoubleVR.unbounded()),
					new thunderheadeng.units.UnitDouble[4], List.of(PiecewiseFunction1d.class), Set.of(), null);
			// Each function editor is registered with the base editor and shown as the card named
			// by its type.
			IValEditor<IFunction1d> ed = registerEd(Function1dEditorFactory.nonNullable(prop, false, () -> null, prop.types));
			d_funcs.put(t, ed);
			d_cards.add(ed.getComponent(), t.name());
		}
		registerEd(d_threshold);
		d_mode.addActionListener(e -> {
			updateEnabled();
			updateValue();
		});
		d_funcType.addActionListener(e -> {
			updateEnabled();
			updateValue();
		});
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Mode:"), d_mode, 1.0);
		gb.addRow(Intl.intl("Visibility Threshold:"), d_threshold, 1.0);
		gb.addRow(Intl.intl("Function Type:"), d_funcType, 1.0);
		// The function card takes a whole row below the combos.
		gb.addRow(d_cards, 1.0, 0);
		addValueListener(e -> d_comm.changedUpdate(null));
		// Applies the enabled state and card for the initial selections.
		updateEnabled();
	}

	private void updateEnabled() {
		// CUSTOM enables the fields only while this editor itself is enabled, so disabling the
		// editor disables them in every mode.
		boolean custom = isEnabled() && (d_mode.getSelectedItem() == SpeedInSmoke.Mode.CUSTOM);
		d_threshold.setEnabled(custom);
		d_funcType.setEnabled(custom);
		SpeedInSmoke.FuncType t = (SpeedInSmoke.FuncType)d_funcType.getSelectedItem();
		// With no function type selected, the card shown before stays visible.
		if (t != null) {
			((CardLayout)d_cards.getLayout()).show(d_cards, t.name());
		}
		d_funcs.values().forEach(f -> f.setEnabled(custom));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super runs first because updateEnabled reads isEnabled. The mode combo follows the flag
		// directly.
		super.setEnabled(enabled);
		d_mode.setEnabled(enabled);
		updateEnabled();
	}

	@Override
	protected void loadValue(SpeedInSmokeConfig value) {
		d_mode.setSelectedItem(value.mode);
		d_threshold.setValue(value.customFuncVisThreshold);
		d_funcType.setSelectedItem(value.customFuncVisType);
		// Without a function type no function editor is filled, and all of them keep their earlier
		// values.
		if (value.customFuncVisType != null) {
			d_funcs.get(value.customFuncVisType).setValue(value.customFuncVis);
		}
		updateEnabled();
	}

	@Override
	protected SpeedInSmokeConfig saveValue(Mediator mediator) {
		SpeedInSmoke.FuncType t = (SpeedInSmoke.FuncType)d_funcType.getSelectedItem();
		// Mode and threshold are passed as read in every mode. The function is null when no type
		// is selected.
		return new SpeedInSmokeConfig((SpeedInSmoke.Mode)d_mode.getSelectedItem(), d_threshold.getValue(), t,
				(t != null) ? d_funcs.get(t).getValue() : null);
	}
}
