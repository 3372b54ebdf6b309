/*
 * A SpacingType combo chooses which curve editor is shown and read. There is one curve editor per
 * type, stacked in a CardLayout. Selecting a type flips the card and re-reads the value, and every
 * value change calls the Comm's changedUpdate. Loading selects the value's type and fills only
 * that type's curve; saving reads only the selected type's curve.
 */
package merlin.gui.agents;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JPanel;

import merlin.data.egress.agents.OccProfile.Spacing;
import merlin.data.egress.agents.OccProfile.SpacingType;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Pair;

/**
 * Editor of an occupant's personal distance: given directly, or from a queue density or area per
 * occupant, each as a distribution. Each change is told to the comm.
 */
public class PersonalDistanceEditor extends AValEditor<Spacing> {
	private static final long serialVersionUID = 1L;

	private final Comm d_comm;
	private final guiComboBox<SpacingType> d_type = guiUtil.newCombo(t -> new Pair<>(t.desc, null), SpacingType.values());
	/**
	 * One curve editor per spacing type, each added as a card named by the type's name.
	 */
	private final Map<SpacingType, VerboseCurveEditor> d_curves = new EnumMap<>(SpacingType.class);
	private final JPanel d_cards = new JPanel(new CardLayout());

	public PersonalDistanceEditor(Comm comm) {
		// The default width of each curve editor is 6 columns.
		this(comm, 6);
	}

	public PersonalDistanceEditor(Comm comm, int columns) {
		super(Spacing.class);
		d_comm = comm;
		for (SpacingType t : SpacingType.values()) {
			// Each spacing type gets its own unit-type code for its curve editor: DENSITY 3, AREA
			// 2, all others 6.
			int unitType = (t == SpacingType.DENSITY) ? 3 : (t == SpacingType.AREA) ? 2 : 6;
			VerboseCurveEditor ed = registerEd(new VerboseCurveEditor(unitType, false, columns));
			d_curves.put(t, ed);
			d_cards.add(ed, t.name());
		}
		d_type.addActionListener(e -> {
			showType();
			updateValue();
		});
		setLayout(new BorderLayout(4, 0));
		add(d_type, BorderLayout.WEST);
		add(d_cards, BorderLayout.CENTER);
		// Every value change is passed on to the Comm, with a null event.
		addValueListener(e -> d_comm.changedUpdate(null));
	}

	private void showType() {
		SpacingType t = (SpacingType)d_type.getSelectedItem();
		// With no type selected, the card shown before stays visible.
		if (t != null) {
			((CardLayout)d_cards.getLayout()).show(d_cards, t.name());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_type.setEnabled(enabled);
		d_curves.values().forEach(c -> c.setEnabled(enabled));
	}

	@Override
	protected void loadValue(Spacing value) {
		// value is used without a null check. The curves of the types not selected keep whatever
		// they held before.
		d_type.setSelectedItem(value.type);
		d_curves.get(value.type).setValue(value.val);
		showType();
	}

	@Override
	protected Spacing saveValue(Mediator mediator) {
		SpacingType t = (SpacingType)d_type.getSelectedItem();
		// The result is null when no type is chosen or the chosen type's curve is empty, e.g. AREA
		// selected with a blank area curve.
		return ((t != null) && (d_curves.get(t).getValue() != null)) ? new Spacing(t, d_curves.get(t).getValue()) : null;
	}
}
