/*
 * Replacement of the maker's library class thunderheadeng.gui.value.ConstValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.Mediator;

/** Editor of a value that can't be changed: it always has the value it was made with. */
public class ConstValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final T d_const;

	public ConstValEditor(Class<T> type, T value) {
		super(type);
		d_const = value;
		setLayout(new BorderLayout());
	}

	@Override
	protected void loadValue(T value) {
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return d_const;
	}
}
