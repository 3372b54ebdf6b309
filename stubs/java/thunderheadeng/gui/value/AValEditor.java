/*
 * Replacement of the maker's library class thunderheadeng.gui.value.AValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;

/**
 * Base of the editors that are a panel: a subclass loads a value into its fields (loadValue) and
 * builds the value from them (saveValue); a null value is not loaded. Changes of the sub-editors it registers are reported as
 * changes of its own value.
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;
	private T d_value;
	private boolean d_loading;

	protected AValEditor(Class<T> type) {
		d_type = type;
	}

	protected abstract void loadValue(T value);

	/** Clears the fields for a null value; the base leaves them as they are. */
	void loadNull() {
	}

	/** Builds the value from the fields; the mediator is null when the value is only read. */
	protected abstract T saveValue(Mediator mediator);

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override
	public Class<T> getType() {
		return d_type;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setValue(T value) {
		d_value = value;
		d_loading = true;
		try {
			if (value != null) {
				loadValue(value);
			}
			else {
				loadNull();
			}
		}
		finally {
			d_loading = false;
		}
	}

	@Override
	public T getValue() {
		return saveValue(null);
	}

	@Override
	public <M extends Mediator> T commit(M domain) {
		T value = saveValue(domain);
		setModified(false);
		return value;
	}

	/** Tells the listeners that the value changed (a value being loaded is no change). */
	protected void updateValue() {
		if (d_loading) {
			return;
		}
		T old = d_value;
		d_value = getValue();
		setModified(true);
		firePropertyChange("value", old, d_value);
	}

	/** Makes the changes of the sub-editor (an IValEditor, or a component firing "value") change this value. */
	protected <E> E registerEd(E editor) {
		if (editor instanceof IValEditor) {
			((IValEditor<?>)editor).addValueListener(e -> updateValue());
		}
		else {
			((JComponent)editor).addPropertyChangeListener("value", e -> updateValue());
		}
		return editor;
	}
}
