/*
 * Edits a value holding a random urn of 3D models, or a mixed marker when the edited objects
 * differ. The current value lives in d_value: loadValue fills it, setValue(null) resets it to
 * mixed, and it is shown as the button text. Pressing the button runs choose, which offers the
 * models of the editor's type plus any chosen ones no longer offered. On OK it stores a new urn
 * and calls updateValue. saveValue returns d_value unchanged, so a mixed value stays mixed until
 * the user chooses.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.BooleanListDlg;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Editor of the 3D models of occupants or vehicles, drawn at random from a set: a button naming
 * them opens a check list of the models offered (none chosen: the hidden model). A mixed value
 * (not uniform) shows as mixed and is kept until the user chooses.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AvatarEditor extends AValEditor<PropValue<IUrn<IAvatar>>> {
	private static final long serialVersionUID = 1L;

	// Used only to size the check list: at least 8 rows, or 4 per editor row, so 3 rows gives 12.
	private final int d_rows;
	private final ResourceAvatar.Type d_type;
	private final HTMLBtn d_btn = new HTMLBtn("");
	private PropValue<IUrn<IAvatar>> d_value = PropValue.nonUniform();

	public AvatarEditor(int rows, ResourceAvatar.Type type) {
		super((Class)PropValue.class);
		d_rows = rows;
		d_type = type;
		setLayout(new BorderLayout());
		add(d_btn, BorderLayout.CENTER);
		d_btn.addActionListener(e -> choose());
		showValue();
	}

	// Null stands for the hidden model in urns, so it needs a name of its own.
	private static String name(IAvatar a) {
		return (a != null) ? a.getName() : IAvatar.HIDDEN_NAME;
	}

	private void showValue() {
		String text = !d_value.isPresent() ? Intl.intl("<mixed>")
				: d_value.get().stream().map(AvatarEditor::name).collect(Collectors.joining(", "));
		d_btn.setText(guiUtil.escapeHTML(text));
	}

	private void choose() {
		BooleanListDlg<IAvatar> dlg = new BooleanListDlg<>(SwingUtilities.getWindowAncestor(this), Intl.intl("3D Models"),
				Intl.intl("Model"), Intl.intl("Each occupant gets one of the chosen models at random (none: hidden)."), Math.max(8, 4 * d_rows), true,
				new DefaultTableCellRenderer() {
					private static final long serialVersionUID = 1L;

					@Override
					public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int row, int col) {
						return super.getTableCellRendererComponent(t, name((IAvatar)v), sel, focus, row, col);
					}
				}, (a, chosen) -> name(a), false);
		List<IAvatar> avail = new ArrayList<>(AvatarChooser.getSortedAvailableAvatars(d_type, false));
		Set<IAvatar> chosen = new LinkedHashSet<>();
		// Only a uniform, non-null value seeds the check marks; for a mixed value every row starts
		// unchecked.
		if (d_value.isPresentAndNonNull()) {
			d_value.get().getUnique(chosen);
			// The hidden model is not in the offered list, so it is dropped from the marks; a
			// value of only the hidden model shows with nothing checked.
			chosen.remove(null);
			// Chosen models that AvatarChooser no longer offers are appended at the end, so the
			// existing choice is kept.
			chosen.stream().filter(a -> !avail.contains(a)).forEach(avail::add);
		}
		dlg.setAvailObjs(avail);
		dlg.setObjectSelectionState(chosen, Set.of());
		if (dlg.doModal() == 1) {
			List<IAvatar> sel = dlg.getSelectedObjs(IAvatar.class);
			// Clearing every check stores an urn holding only null, the hidden model, rather than
			// an empty urn.
			d_value = PropValue.of(sel.isEmpty() ? new Urn<>((IAvatar)null) : new Urn<>(sel));
			showValue();
			updateValue();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_btn.setEnabled(enabled);
	}

	@Override
	public void setValue(PropValue<IUrn<IAvatar>> value) {
		super.setValue(value);
		// A null value is shown as mixed and saved as mixed until the user chooses.
		if (value == null) {
			d_value = PropValue.nonUniform();
			showValue();
		}
	}

	@Override
	protected void loadValue(PropValue<IUrn<IAvatar>> value) {
		d_value = value;
		showValue();
	}

	@Override
	protected PropValue<IUrn<IAvatar>> saveValue(Mediator mediator) {
		return d_value;
	}
}
