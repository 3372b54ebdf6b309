package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.BooleanListDlg;

/**
 * Editor of a set of objects of a source: a button that names the chosen objects and opens a
 * check list of the source's objects to choose them. At least minCount objects must be chosen;
 * an empty set shows the none text, a mixed value (null) shows as mixed. Opening and closing the
 * list is reported as an "edit" property change (true, then false).
 */
public class SetChooser<T> extends AValEditor<Set<T>> {
	private static final long serialVersionUID = 1L;

	private final String d_title;
	private String d_noneText;
	private int d_minCount;
	private final ObjSource<T> d_source;
	private final HTMLBtn d_btn = new HTMLBtn("");
	private Predicate<? super T> d_enabledFilter = o -> true;
	private Set<T> d_objs = new LinkedHashSet<>();
	private final List<Observer> d_observers = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public SetChooser(MerlinData md, String title, String noneText, int minCount, ObjSource<T> source) {
		super((Class<Set<T>>)(Class<?>)Set.class);
		d_title = title;
		d_noneText = noneText;
		d_minCount = minCount;
		d_source = source;
		setLayout(new BorderLayout());
		add(d_btn, BorderLayout.CENTER);
		d_btn.addActionListener(e -> choose());
		showValue();
	}

	/** A chooser of the objects of the type under the root that pass the filter. */
	public static <T extends IMerlinObj> SetChooser<T> fromRoot(MerlinData md, String title, String noneText, int minCount,
			Composite<? extends IMerlinObj> root, Class<T> type, Predicate<? super T> filter) {
		return new SetChooser<>(md, title, noneText, minCount, ObjSources.fromRoot(md, root, type, filter));
	}

	/** The objects the source offers now. */
	protected List<T> getAvailObjs() {
		return d_source.getObjs().get().filter(o -> o != null).collect(Collectors.toList());
	}

	/** Only the objects that pass the filter can be chosen (the others are shown disabled). */
	protected void setEnabledFilter(Predicate<? super T> filter) {
		d_enabledFilter = filter;
	}

	protected void setNone(String noneText, int minCount) {
		d_noneText = noneText;
		d_minCount = minCount;
		showValue();
	}

	private void choose() {
		firePropertyChange("edit", false, true);
		try {
			BooleanListDlg<T> dlg = new BooleanListDlg<>(SwingUtilities.getWindowAncestor(this), d_title, d_title,
					Intl.intl("Choose the objects:"), 12, d_minCount == 0, new DefaultTableCellRenderer() {
						private static final long serialVersionUID = 1L;

						@SuppressWarnings("unchecked")
						@Override
						public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
							return super.getTableCellRendererComponent(table, d_source.format.apply((T)value, false), isSelected, hasFocus, row, column);
						}
					}, (o, chosen) -> d_source.format.apply(o, false), false);
			List<T> avail = getAvailObjs();
			dlg.setAvailObjs(avail);
			Set<T> disabled = avail.stream().filter(o -> !d_enabledFilter.test(o)).collect(Collectors.toSet());
			dlg.setObjectSelectionState((d_objs != null) ? d_objs : Set.of(), disabled);
			if (dlg.doModal() == 1) {
				d_objs = new LinkedHashSet<>(dlg.getSelectedObjs(d_source.type));
				showValue();
				updateValue();
				getComm().changedUpdate(null);
				new ArrayList<>(d_observers).forEach(o -> o.update(null, this));
			}
		}
		finally {
			firePropertyChange("edit", true, false);
		}
	}

	private void showValue() {
		String text;
		if (d_objs == null) {
			text = guiUtil.escapeHTML(Intl.intl("<mixed>"));
		}
		else if (d_objs.isEmpty()) {
			text = guiUtil.escapeHTML(d_noneText);
		}
		else {
			text = d_objs.stream().map(o -> guiUtil.escapeHTML(d_source.format.apply(o, false))).collect(Collectors.joining(", "));
		}
		d_btn.setText(text);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_btn.setEnabled(enabled);
	}

	@Override
	public void setValue(Set<T> value) {
		super.setValue(value);
		if (value == null) {
			d_objs = null;
			showValue();
		}
	}

	@Override
	protected void loadValue(Set<T> value) {
		d_objs = new LinkedHashSet<>(value);
		showValue();
	}

	@Override
	protected Set<T> saveValue(Mediator mediator) {
		return (d_objs != null) ? new LinkedHashSet<>(d_objs) : null;
	}

	/** The chosen objects; null when mixed. */
	public Set<T> getObjs() {
		return getValue();
	}

	public void setObjs(Set<T> objs) {
		setValue(objs);
	}

	/** The objects offered that are not chosen; null when mixed. */
	public Set<T> getUnselectedObjs() {
		if (d_objs == null) {
			return null;
		}
		Set<T> result = new LinkedHashSet<>(getAvailObjs());
		result.removeAll(d_objs);
		return result;
	}

	/** Chooses the objects offered that are not in the set (null: mixed). */
	public void setUnselectedObjs(Set<T> objs) {
		if (objs == null) {
			setValue(null);
			return;
		}
		Set<T> chosen = new LinkedHashSet<>(getAvailObjs());
		chosen.removeAll(objs);
		setValue(chosen);
	}

	/** Tells the observer of each choice the user makes. */
	public void addObserver(Observer o) {
		d_observers.add(o);
	}

	public void removeObserver(Observer o) {
		d_observers.remove(o);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if ((d_objs != null) && (d_objs.size() < d_minCount)) {
			if (showWarn) {
				javax.swing.JOptionPane.showMessageDialog(this, String.format(Intl.intl("Choose at least %d of %s."), d_minCount, d_title),
						Intl.intl("Invalid Entry"), javax.swing.JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
		return super.validateData(showWarn, allowModify);
	}
}
