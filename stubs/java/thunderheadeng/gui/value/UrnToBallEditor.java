/*
 * Replacement of the maker's library class thunderheadeng.gui.value.UrnToBallEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.Mediator;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Editor of an urn (a distribution of values) that edits a single value: it shows the urn's
 * dominant value and gives back an urn holding only the value entered.
 */
public class UrnToBallEditor<T> extends AValEditor<IUrn<T>> {
	private static final long serialVersionUID = 1L;

	private final IValEditor<T> d_editor;

	@SuppressWarnings({"unchecked", "rawtypes"})
	public UrnToBallEditor(IValEditor<T> editor) {
		super((Class)IUrn.class);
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
		d_editor.setValue(null);
	}

	@Override
	protected void loadValue(IUrn<T> value) {
		d_editor.setValue(UrnUtil.getDominant(value));
	}

	@Override
	protected IUrn<T> saveValue(Mediator mediator) {
		T v = (mediator != null) ? d_editor.commit(mediator) : d_editor.getValue();
		return (v != null) ? new Urn<>(v) : null;
	}
}
