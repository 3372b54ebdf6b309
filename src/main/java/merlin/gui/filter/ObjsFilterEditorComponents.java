package merlin.gui.filter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Pair;

/**
 * The components that edit a filter of objects: a choice of all, none, only the listed objects
 * or all but the listed objects, and a chooser of the list. A subclass may add a label.
 */
public class ObjsFilterEditorComponents<T> {

	/** The ways of filtering, as the user chooses them. */
	private enum Choice {
		ALL(Intl.intl("All")),
		NONE(Intl.intl("None")),
		ONLY(Intl.intl("Only")),
		EXCEPT(Intl.intl("All Except"));

		final String name;

		Choice(String name) {
			this.name = name;
		}
	}

	private final IValEditor<Set<T>> d_chooser;
	private final guiComboBox<Choice> d_mode = guiUtil.newCombo(c -> new Pair<>(c.name, null), Choice.values());
	private final List<Runnable> d_listeners = new ArrayList<>();

	public ObjsFilterEditorComponents(MerlinData md, Class<T> type, IValEditor<Set<T>> chooser) {
		d_chooser = chooser;
		d_mode.addActionListener(e -> {
			updateEnabled();
			changed();
		});
		chooser.addValueListener(e -> changed());
		updateEnabled();
	}

	/** The label put before the components (none by default). */
	protected Component getLabel() {
		return null;
	}

	private void updateEnabled() {
		Choice c = (Choice)d_mode.getSelectedItem();
		d_chooser.setEnabled(d_mode.isEnabled() && ((c == Choice.ONLY) || (c == Choice.EXCEPT)));
	}

	private void changed() {
		d_listeners.forEach(Runnable::run);
	}

	/** Tells the listener of each change the user makes. */
	void addChangeListener(Runnable l) {
		d_listeners.add(l);
	}

	/** Adds the components as a row of the layout. */
	public void addToLayout(GridBagHelper gb) {
		Component lbl = getLabel();
		if (lbl != null) {
			gb.add(lbl);
		}
		gb.add(d_mode);
		d_chooser.add(gb);
		gb.nextRow();
	}

	public void setValue(ObjsFilter<T> filter) {
		if (filter == null) {
			d_mode.setSelectedItem(null);
			d_chooser.setValue(null);
			return;
		}
		switch (filter.mode) {
		case ALL:
			d_mode.setSelectedItem(Choice.ALL);
			break;
		case NONE:
			d_mode.setSelectedItem(Choice.NONE);
			break;
		default:
			d_mode.setSelectedItem(filter.rejected ? Choice.EXCEPT : Choice.ONLY);
		}
		d_chooser.setValue(new LinkedHashSet<>(filter.objects));
		updateEnabled();
	}

	public ObjsFilter<T> getValue() {
		return getValue(null);
	}

	/** The filter entered; with a model, the chooser's entry is committed to it. */
	ObjsFilter<T> getValue(Mediator md) {
		Choice c = (Choice)d_mode.getSelectedItem();
		if (c == null) {
			return null;
		}
		switch (c) {
		case ALL:
			return new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Set.of());
		case NONE:
			return new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Set.of());
		default:
			Set<T> objs = (md != null) ? d_chooser.commit(md) : d_chooser.getValue();
			return new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, c == Choice.EXCEPT, (objs != null) ? objs : Set.of());
		}
	}

	/** Checks the entry (the chooser's, when the filter uses a list). */
	public boolean validateData(Component parent, boolean showWarn, boolean allowModify) {
		Choice c = (Choice)d_mode.getSelectedItem();
		boolean listed = (c == Choice.ONLY) || (c == Choice.EXCEPT);
		return !listed || !(d_chooser.getComponent() instanceof Validateable)
				|| ((Validateable)d_chooser.getComponent()).validateData(showWarn, allowModify);
	}
}
