/*
 * Replacement of the maker's library class thunderheadeng.gui.value.DiscreteValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.util.function.Function;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Pair;

/** Editor choosing one of the values, each shown with its label and tooltip (v1, v2). */
public class DiscreteValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final guiComboBox<T> d_combo;

	@SafeVarargs
	public DiscreteValEditor(Class<T> type, Function<? super T, Pair<String,String>> labels, T... values) {
		super(type);
		d_combo = guiUtil.newCombo(labels, values);
		setLayout(new BorderLayout());
		add(d_combo, BorderLayout.CENTER);
		d_combo.addActionListener(e -> updateValue());
	}

	@Override
	void loadNull() {
		d_combo.setSelectedIndex(-1);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_combo.setEnabled(enabled);
	}

	@Override
	protected void loadValue(T value) {
		d_combo.setSelectedItem(value);
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return getType().cast(d_combo.getSelectedItem());
	}
}
