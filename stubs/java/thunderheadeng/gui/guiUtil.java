/*
 * Replacement of the maker's library class thunderheadeng.gui.guiUtil, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import thunderheadeng.util.Pair;

/** Helpers for the editors' widgets. */
public class guiUtil {

	/** Filters applied to icons made from images. */
	public enum ImageFilter {
		NORMAL
	}

	/** Escapes the characters that HTML gives a meaning to. */
	public static String escapeHTML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A combo box of the values, each shown with the label and tooltip (v1, v2) it is given. */
	@SafeVarargs
	public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String,String>> labels, T... values) {
		guiComboBox<T> combo = new guiComboBox<>(values);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Pair<String,String> lbl = (value != null) ? labels.apply((T)value) : null;
				super.getListCellRendererComponent(list, (lbl != null) ? lbl.v1 : "", index, isSelected, cellHasFocus);
				setToolTipText((lbl != null) ? lbl.v2 : null);
				return this;
			}
		});
		return combo;
	}

	/** A combo box of the values, shown by name with their description as tooltip. */
	@SafeVarargs
	public static <T extends ILabeled> guiComboBox<T> newLabeledCombo(T... values) {
		return newCombo(v -> new Pair<>(v.getName(), v.getDescription()), values);
	}

	/** Shows an error message with the exception's details. */
	public static void showError(Application app, String title, String msg, Throwable t) {
		StringWriter trace = new StringWriter();
		if (t != null) {
			t.printStackTrace(new PrintWriter(trace));
		}
		System.err.println(title + ": " + msg + System.lineSeparator() + trace);
		String text = (t != null) ? msg + "\n" + t : msg;
		JOptionPane.showMessageDialog((app != null) ? app.getActiveFrame() : null, text, title, JOptionPane.ERROR_MESSAGE);
	}
}
