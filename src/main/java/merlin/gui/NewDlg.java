package merlin.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Pair;

/**
 * Asks for the name of a new object of a type and, optionally, an existing object of the type
 * to copy.
 */
public class NewDlg<T extends IMerlinObj> extends guiDialog implements INewDlg<T> {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_name = new guiTextField();
	private final guiComboBox<T> d_base;

	public NewDlg(Window owner, MerlinData md, String title, String name, Class<T> type) {
		super(owner, title, 9);
		List<T> objs = new ArrayList<>();
		// The null entry comes first, so a new dialog starts with no object to copy.
		objs.add(null);
		for (IMerlinObj root : md.getChildren()) {
			if (root instanceof Composite) {
				objs.addAll(((Composite<?>)root).flatten(type));
			}
		}
		d_base = guiUtil.newCombo(o -> new Pair<>((o != null) ? MerlinUtil.getName(o) : Intl.intl("<none>"), null), objs);
		d_name.setText(name);
		d_name.setColumns(20);
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_name, 1.0);
		gb.addRow(Intl.intl("Copy of:"), d_base, 1.0);
	}

	@Override
	public String getName() {
		// Trimmed, so a name of only spaces comes back empty.
		return d_name.getText().trim();
	}

	@Override
	public T getBaseObject() {
		@SuppressWarnings("unchecked")
		T base = (T)d_base.getSelectedItem();
		return base;
	}
}
