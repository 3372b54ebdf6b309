/*
 * Replacement of the maker's library class thunderheadeng.gui.value.PopupValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;

/**
 * Editor that shows its value in a button and edits it in a dialog: in HTML mode the button shows
 * the formatted value, in BUTTON mode it is a plain button named after the dialog.
 */
public class PopupValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	public enum Mode {
		HTML,
		BUTTON
	}

	private final Mode d_mode;
	private final String d_title;
	private final Supplier<? extends IValEditor<T>> d_editorSupplier;
	private final Function<? super T, String> d_format;
	private final AbstractButton d_button;
	private IValEditor<T> d_lastEditor;
	private T d_val;

	@SuppressWarnings("unchecked")
	public PopupValEditor(Mode mode, Class<? super T> type, String title, Supplier<? extends IValEditor<T>> editorSupplier,
			Function<? super T, String> format) {
		super((Class<T>)type);
		d_mode = mode;
		d_title = title;
		d_editorSupplier = editorSupplier;
		d_format = format;
		d_button = (mode == Mode.HTML) ? new HTMLBtn("") : new JButton(title + "...");
		d_button.addActionListener(e -> editValue());
		setLayout(new BorderLayout());
		add(d_button, BorderLayout.CENTER);
	}

	/** Opens the dialog on the value; returns whether the user accepted an entry. */
	public boolean editValue() {
		IValEditor<T> editor = d_editorSupplier.get();
		editor.setValue(d_val);
		// buttons OK (1) and Cancel (8)
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, 9);
		dlg.getDialogPane().setLayout(new BorderLayout());
		dlg.getDialogPane().add(editor.getComponent(), BorderLayout.CENTER);
		if (dlg.doModal() != 1) {
			return false;
		}
		d_lastEditor = editor;
		d_val = editor.getValue();
		showValue();
		updateValue();
		return true;
	}

	@Override
	public boolean isLive() {
		return false;
	}

	@Override
	public String formatNonLiveValue() {
		return (d_val != null) ? d_format.apply(d_val) : "";
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_button.setEnabled(enabled);
	}

	private void showValue() {
		if (d_mode == Mode.HTML) {
			d_button.setText(formatNonLiveValue());
		}
		d_button.setToolTipText(formatNonLiveValue());
	}

	@Override
	void loadNull() {
		loadValue(null);
	}

	@Override
	protected void loadValue(T value) {
		d_val = value;
		d_lastEditor = null;
		showValue();
	}

	@Override
	protected T saveValue(Mediator mediator) {
		if ((mediator != null) && (d_lastEditor != null)) {
			d_val = d_lastEditor.commit(mediator);
		}
		return d_val;
	}
}
