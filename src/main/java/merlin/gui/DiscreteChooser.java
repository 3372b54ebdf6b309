package merlin.gui;

import java.awt.BorderLayout;

import merlin.data.MerlinData;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.ObjComboBox;
import thunderheadeng.util.PropValue;

/**
 * Chooser of one object of a source; an unset value (e.g. mixed) shows nothing chosen. A choice
 * is told to the panel's comm.
 */
public class DiscreteChooser<T> extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final ObjComboBox<T> d_combo;
	private boolean d_loading;

	public DiscreteChooser(MerlinData md, ObjSource<T> source) {
		super(new BorderLayout());
		d_combo = new ObjComboBox<>(md, source, null);
		add(d_combo, BorderLayout.CENTER);
		d_combo.addActionListener(e -> {
			if (!d_loading) {
				getComm().changedUpdate(null);
			}
		});
	}

	/** The chosen object; null when none. */
	public T getObj() {
		return d_combo.getValue();
	}

	public void setObj(PropValue<T> obj) {
		d_loading = true;
		try {
			d_combo.setValue(obj.orElse(null));
		}
		finally {
			d_loading = false;
		}
	}
}
