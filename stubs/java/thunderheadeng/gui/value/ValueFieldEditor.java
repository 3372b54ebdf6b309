/*
 * Replacement of the maker's library class thunderheadeng.gui.value.ValueFieldEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;

/** Editor of a value typed into a value field. */
public class ValueFieldEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final ValueField<T> d_field;

	public ValueFieldEditor(Class<T> type, ValueField<T> field) {
		super(type);
		d_field = field;
		setLayout(new BorderLayout());
		add(field, BorderLayout.CENTER);
		field.addValueChangeListener(e -> updateValue());
	}

	@Override
	void loadNull() {
		d_field.setValue(null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_field.setEnabled(enabled);
	}

	@Override
	protected void loadValue(T value) {
		d_field.setValue(value);
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return d_field.getValue();
	}
}
