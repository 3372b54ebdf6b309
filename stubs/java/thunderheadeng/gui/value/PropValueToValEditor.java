/*
 * Replacement of the maker's library class thunderheadeng.gui.value.PropValueToValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.Mediator;
import thunderheadeng.util.PropValue;

/** Editor of a plain value through an editor of PropValues (which can also show a mixed value). */
public class PropValueToValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final IValEditor<PropValue<T>> d_editor;

	public PropValueToValEditor(Class<T> type, IValEditor<PropValue<T>> editor) {
		super(type);
		d_editor = registerEd(editor);
		setLayout(new BorderLayout());
		add(editor.getComponent(), BorderLayout.CENTER);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_editor.setEnabled(enabled);
	}

	@Override
	void loadNull() {
		d_editor.setValue(PropValue.of(null));
	}

	@Override
	protected void loadValue(T value) {
		d_editor.setValue(PropValue.of(value));
	}

	@Override
	protected T saveValue(Mediator mediator) {
		PropValue<T> v = (mediator != null) ? d_editor.commit(mediator) : d_editor.getValue();
		return (v != null) ? v.orElse(null) : null;
	}
}
