/*
 * Edits a MixedOverrideState, which holds the properties the active scenario overrides on every
 * edited object and, separately, those overridden on only some. The button shows overrides, then
 * mixed ones in italics; clicking it rereads the available properties from the supplier, opens a
 * check list with both sets checked, and splits the result back into the two sets. loadValue and
 * saveValue connect d_state to the AValEditor value; choose pushes a confirmed choice through
 * updateValue.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.BooleanListDlg;

/**
 * Editor of the properties the active scenario customizes on the objects edited: a button that
 * names them and opens a check list of the properties that can be customized. Properties
 * customized on only some objects stay so while they remain checked.
 */
public class ScenarioSetupEditor extends AValEditor<MixedOverrideState> {
	private static final long serialVersionUID = 1L;

	/**
	 * Queried anew on every choose, so the list offered follows the current selection rather than
	 * the one at construction.
	 */
	private final Supplier<Set<IDisplayProp<?>>> d_getAvailable;
	private final HTMLBtn d_btn = new HTMLBtn("");
	private Set<IDisplayProp<?>> d_available = new LinkedHashSet<>();
	private MixedOverrideState d_state;

	public ScenarioSetupEditor(Supplier<Set<IDisplayProp<?>>> available) {
		super(MixedOverrideState.class);
		d_getAvailable = available;
		setLayout(new BorderLayout());
		add(d_btn, BorderLayout.CENTER);
		d_btn.addActionListener(e -> choose());
		showValue();
	}

	/** Reads the properties that can be customized again. */
	public void updateAvailable() {
		d_available = new LinkedHashSet<>(d_getAvailable.get());
	}

	private void showValue() {
		if ((d_state == null) || (d_state.overrides().isEmpty() && d_state.mixed().isEmpty())) {
			d_btn.setText(guiUtil.escapeHTML(Intl.intl("<none>")));
			return;
		}
		// Example: overrides {Speed} and mixed {Color} give "Speed, <i>Color</i>"; with no
		// overrides the text is "<i>Color</i>" with no leading comma. Names are escaped because
		// the button text is HTML and only the italic tags are meant as markup.
		String text = d_state.overrides().stream().map(p -> guiUtil.escapeHTML(p.getDisplayName())).collect(Collectors.joining(", "));
		if (!d_state.mixed().isEmpty()) {
			text += (text.isEmpty() ? "" : ", ") + "<i>" + d_state.mixed().stream().map(p -> guiUtil.escapeHTML(p.getDisplayName()))
					.collect(Collectors.joining(", ")) + "</i>";
		}
		d_btn.setText(text);
	}

	private void choose() {
		updateAvailable();
		BooleanListDlg<IDisplayProp<?>> dlg = new BooleanListDlg<>(SwingUtilities.getWindowAncestor(this), Intl.intl("Scenario Setup"),
				Intl.intl("Property"), Intl.intl("Check the properties to customize in the active scenario:"), 12, true,
				new DefaultTableCellRenderer() {
					private static final long serialVersionUID = 1L;

					@Override
					public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int row, int col) {
						return super.getTableCellRendererComponent(t, ((IDisplayProp<?>)v).getDisplayName(), sel, focus, row, col);
					}
				}, (p, chosen) -> p.getDisplayName(), true);
		dlg.setAvailObjs(d_available);
		Set<IDisplayProp<?>> checked = new LinkedHashSet<>();
		if (d_state != null) {
			checked.addAll(d_state.overrides());
			checked.addAll(d_state.mixed());
		}
		dlg.setObjectSelectionState(checked, Set.of());
		// Any result other than 1 leaves d_state and the button as they were.
		if (dlg.doModal() != 1) {
			return;
		}
		Set<IDisplayProp<?>> overrides = new LinkedHashSet<>();
		Set<IDisplayProp<?>> mixed = new LinkedHashSet<>();
		// A checked property that was mixed stays mixed; any other checked one becomes an
		// override, and an unchecked one leaves both sets. Example: mixed {Color}, overrides
		// {Speed}; the user unchecks Speed and checks Size, giving overrides {Size}, mixed
		// {Color}.
		for (Object o : dlg.getSelectedObjs(Object.class)) {
			IDisplayProp<?> p = (IDisplayProp<?>)o;
			((d_state != null) && d_state.mixed().contains(p) ? mixed : overrides).add(p);
		}
		// A fresh state object replaces the old one, which is never changed in place.
		d_state = new MixedOverrideState(overrides, mixed);
		showValue();
		updateValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_btn.setEnabled(enabled);
	}

	@Override
	protected void loadValue(MixedOverrideState value) {
		d_state = value;
		showValue();
	}

	@Override
	protected MixedOverrideState saveValue(Mediator mediator) {
		return d_state;
	}
}
