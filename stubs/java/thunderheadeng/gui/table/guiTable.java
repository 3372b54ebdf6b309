/*
 * Replacement of the maker's library class thunderheadeng.gui.table.guiTable, written from the
 * project's calls (the project uses its cell renderer and cell editor).
 */
package thunderheadeng.gui.table;

import java.awt.Color;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

/** The table's renderer and editor of values kept as text. */
public class guiTable {
	/** Shows each value as the text the function makes of it. */
	public static class FormattedRenderer<T> extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		private final Function<? super T, String> d_format;

		public FormattedRenderer(Function<? super T, String> format) {
			d_format = format;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void setValue(Object value) {
			super.setValue((value != null) ? d_format.apply((T)value) : "");
		}
	}

	/**
	 * Edits a value as text: the text is parsed when the edit ends, and an entry that doesn't
	 * parse, fails the check or (when not allowed) is empty keeps the editor open.
	 */
	public static class ValidatedEditor<T> extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		private final Function<? super T, String> d_format;
		private final Function<String, ? extends T> d_parse;
		private final Predicate<? super T> d_valid;
		private final boolean d_emptyAllowed;
		private final JTextField d_field;

		public ValidatedEditor(Function<? super T, String> format, Function<String, ? extends T> parse,
				Predicate<? super T> valid, boolean emptyAllowed) {
			super(new JTextField());
			d_format = format;
			d_parse = parse;
			d_valid = valid;
			d_emptyAllowed = emptyAllowed;
			d_field = (JTextField)getComponent();
			delegate = new EditorDelegate() {
				private static final long serialVersionUID = 1L;

				@SuppressWarnings("unchecked")
				@Override
				public void setValue(Object value) {
					d_field.setText((value != null) ? d_format.apply((T)value) : "");
					d_field.setBorder(BorderFactory.createLineBorder(Color.GRAY));
				}

				@Override
				public Object getCellEditorValue() {
					return d_parse.apply(d_field.getText());
				}

				@Override
				public boolean stopCellEditing() {
					if (!isValidEntry()) {
						d_field.setBorder(BorderFactory.createLineBorder(Color.RED));
						return false;
					}
					return super.stopCellEditing();
				}
			};
		}

		private boolean isValidEntry() {
			if (d_field.getText().trim().isEmpty() && !d_emptyAllowed) {
				return false;
			}
			try {
				return d_valid.test(d_parse.apply(d_field.getText()));
			}
			catch (RuntimeException e) {
				return false;
			}
		}
	}
}
