/*
 * Builds, for each kind of component in Type, a combo of that kind's modes and a button that opens
 * a checklist of the model's components of that kind. The per-kind restricted sets live in
 * d_restricted. load fills the combos and sets from a CompRestrictions, and commit turns them back
 * into one. User edits mark the enclosing Modifiable as modified and run the registered listeners;
 * load suppresses both through d_loading. addToLayout places the rows in a container.
 */
package merlin.gui.agents;

import java.awt.Container;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions.CompRestrictionsInfo;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Mode;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Type;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.guiUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.value.BooleanListDlg;
import thunderheadeng.util.Pair;

/**
 * The components that edit which components (doors, rooms, stairs, escalators, ramps, moving
 * walkways, elevators) an occupant may use: for each kind, all, none, those of a list (the user
 * checks the restricted ones), or the kind's special modes.
 */
public class CompRestrictionsPanel {

	private final MerlinData d_md;
	private final ILabelGenerator d_labels;
	/**
	 * Keyed by Type. The constructor fills this map and the next two for every Type, so lookups by
	 * any Type find an entry afterwards.
	 */
	private final Map<Type, guiComboBox<Mode>> d_modes = new EnumMap<>(Type.class);
	private final Map<Type, JButton> d_listBtns = new EnumMap<>(Type.class);
	/**
	 * Components the user marked as not usable, per kind, in insertion order so the dialog and
	 * commit keep a stable order. commit counts a kind's set only when its mode is FROM_LIST.
	 */
	private final Map<Type, Set<IMerlinObj>> d_restricted = new EnumMap<>(Type.class);
	private final List<Runnable> d_listeners = new ArrayList<>();
	/**
	 * True while load sets the combos, so their action events are not taken as user changes.
	 */
	private boolean d_loading;

	public CompRestrictionsPanel(MerlinData md, ILabelGenerator labels) {
		d_md = md;
		d_labels = labels;
		for (Type type : Type.values()) {
			// Each kind's combo offers only that kind's own modes, labeled by name with the
			// description as tooltip.
			guiComboBox<Mode> combo = guiUtil.newCombo(m -> new Pair<>(m.name, m.desc), type.modes.toArray(new Mode[0]));
			JButton btn = new JButton(Intl.intl("Edit..."));
			// A mode change first updates the button's state and count, then reports the change.
			combo.addActionListener(e -> {
				updateEnabled(type);
				changed(combo);
			});
			btn.addActionListener(e -> chooseRestricted(type, btn));
			d_modes.put(type, combo);
			d_listBtns.put(type, btn);
			d_restricted.put(type, new LinkedHashSet<>());
			// Gives the button its enabled state and count label from the start.
			updateEnabled(type);
		}
	}

	/** Tells the listener of each change the user makes. */
	void addChangeListener(Runnable l) {
		d_listeners.add(l);
	}

	private void changed(java.awt.Component source) {
		if (d_loading) {
			return;
		}
		// The nearest Modifiable ancestor is marked modified. If the panel is not inside one, only
		// the listeners run.
		Modifiable owner = (Modifiable)SwingUtilities.getAncestorOfClass(Modifiable.class, source);
		if (owner != null) {
			owner.setModified(true);
		}
		d_listeners.forEach(Runnable::run);
	}

	private void updateEnabled(Type type) {
		JButton btn = d_listBtns.get(type);
		// The list can be edited only under FROM_LIST. The label shows the set's size, e.g. three
		// restricted components give "3 Restricted...".
		btn.setEnabled(d_modes.get(type).getSelectedItem() == Mode.FROM_LIST);
		btn.setText(String.format(Intl.intl("%d Restricted..."), d_restricted.containsKey(type) ? d_restricted.get(type).size() : 0));
	}

	/** The model's components of the kind. */
	@SuppressWarnings("unchecked")
	private List<IMerlinObj> getObjs(Type type) {
		// Elevator kinds are searched in the model's elevators and all others in its floors. The
		// objects of the kind's class are then narrowed by the kind's own filter.
		Composite<?> root = Elevator.class.isAssignableFrom(type.clazz) ? d_md.elevators : d_md.floors;
		return root.flatten(type.clazz).stream().filter(o -> type.filter.test(o)).collect(Collectors.toList());
	}

	private void chooseRestricted(Type type, JButton btn) {
		// The checklist shows components by name, both in the cells and through the label
		// function, and a checked component means one the occupants may not use.
		BooleanListDlg<IMerlinObj> dlg = new BooleanListDlg<>(SwingUtilities.getWindowAncestor(btn), type.chooserLbl, type.chooserLbl,
				Intl.intl("Check the components the occupants may not use:"), 12, true, new DefaultTableCellRenderer() {
					private static final long serialVersionUID = 1L;

					@Override
					public java.awt.Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int row, int col) {
						return super.getTableCellRendererComponent(t, MerlinUtil.getName(v), sel, focus, row, col);
					}
				}, (o, chosen) -> MerlinUtil.getName(o), true);
		dlg.setAvailObjs(getObjs(type));
		// Checks the kind's current restricted components before the dialog opens.
		dlg.setObjectSelectionState(d_restricted.get(type), Set.of());
		// Only a result of 1 replaces the set, as a fresh copy, and updates the count and reports
		// the change. Any other result leaves everything as it was.
		if (dlg.doModal() == 1) {
			d_restricted.put(type, new LinkedHashSet<>(dlg.getSelectedObjs(IMerlinObj.class)));
			updateEnabled(type);
			changed(btn);
		}
	}

	/** Adds a row of components for each kind to the container (laid out by MigLayout). */
	public void addToLayout(Container c) {
		for (Type type : Type.values()) {
			// Each kind starts a new row: its label, its combo growing to fill the width, then its
			// list button.
			c.add(d_labels.lbl(OccProfile.PROP_RESTRICTED_COMPONENTS, type.lbl, null), "newline");
			c.add(d_modes.get(type), "growx");
			c.add(d_listBtns.get(type));
		}
	}

	public void init(OccProfile profile) {
		// Reads the profile's restricted-components property into the rows.
		load(profile.get(OccProfile.PROP_RESTRICTED_COMPONENTS));
	}

	/** Shows the restrictions; null (mixed) shows no mode. */
	void load(CompRestrictions cr) {
		// The flag is cleared in finally, so an exception while reading cr cannot leave later user
		// changes unreported.
		d_loading = true;
		try {
			for (Type type : Type.values()) {
				Set<IMerlinObj> restricted = new LinkedHashSet<>();
				Mode mode = null;
				if (cr != null) {
					CompRestrictionsInfo info = cr.getTypeInfo(type);
					mode = info.mode;
					// The set is rebuilt from the current model: every component of the kind that
					// cr does not accept. It is filled whatever the mode is, but commit uses it
					// only under FROM_LIST.
					for (IMerlinObj o : getObjs(type)) {
						if (!cr.isAccepted(o)) {
							restricted.add(o);
						}
					}
				}
				d_restricted.put(type, restricted);
				// A null mode (mixed input) leaves the combo with no selection.
				d_modes.get(type).setSelectedItem(mode);
				updateEnabled(type);
			}
		}
		finally {
			d_loading = false;
		}
	}

	/** The restrictions entered; null while a kind has no mode (mixed). */
	public CompRestrictions commit() {
		// One set gathers the restricted components of all FROM_LIST kinds together.
		Set<IMerlinObj> comps = new LinkedHashSet<>();
		Map<Type, CompRestrictionsInfo> infos = new EnumMap<>(Type.class);
		for (Type type : Type.values()) {
			Mode mode = (Mode)d_modes.get(type).getSelectedItem();
			// One kind without a mode makes the whole result null, even when every other kind has
			// one.
			if (mode == null) {
				return null;
			}
			if (mode == Mode.FROM_LIST) {
				comps.addAll(d_restricted.get(type));
			}
			// The flag passed is true for ALL and FROM_LIST and false for every other mode, such
			// as NONE.
			infos.put(type, new CompRestrictionsInfo((mode == Mode.ALL) || (mode == Mode.FROM_LIST), mode));
		}
		return new CompRestrictions(comps, infos);
	}
}
