/*
 * Replacement of the maker's library class thunderheadeng.gui.guiFormattedFld, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import thunderheadeng.Intl;

/**
 * Text field holding a value that it parses from its text; a parser throws an
 * IllegalArgumentException for a text that is no valid value. Some texts can stand for given
 * values (aliases). An entry the user confirms (Enter, or leaving the field) that gives a new
 * value is reported to the value change listeners as a "value" property change. An edit of the
 * text (not setValue) marks the field and its panel modified.
 */
public class guiFormattedFld<T> extends JTextField implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	private final Function<String, ? extends T> d_parser;
	private final Function<? super T, String> d_formatter;
	private final Map<String, T> d_aliases = new LinkedHashMap<>();
	private boolean d_nullAllowed;
	private boolean d_modified;
	private boolean d_setting;
	private T d_value;

	public guiFormattedFld(Function<String, ? extends T> parser, Function<? super T, String> formatter) {
		d_parser = parser;
		d_formatter = formatter;
		addActionListener(e -> commitEdit());
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitEdit();
			}
		});
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				edited();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				edited();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/** The value of a text (that is no alias). */
	protected T parseValue(String text) {
		return d_parser.apply(text);
	}

	/** The text of a value (that has no alias). */
	protected String formatValue(T value) {
		return d_formatter.apply(value);
	}

	/** An empty entry stands for null (unless an alias gives it another value). */
	public void setNullAllowed(boolean allowed) {
		d_nullAllowed = allowed;
	}

	/** Lets the texts stand for the value; the first is shown for it. */
	protected void putAlias(T value, String... texts) {
		for (String t : texts) {
			d_aliases.put(t.trim(), value);
		}
	}

	protected void removeAlias(String text) {
		d_aliases.remove(text.trim());
	}

	public void addValueChangeListener(PropertyChangeListener l) {
		addPropertyChangeListener("value", l);
	}

	/** Shows the value (which is no edit); null shows an empty field. */
	public void setValue(T value) {
		d_value = value;
		d_setting = true;
		try {
			setText(format(value));
		}
		finally {
			d_setting = false;
		}
	}

	private void edited() {
		if (!d_setting) {
			setModified(true);
		}
	}

	/** The value of the text, or the last valid value while the text is invalid. */
	public T getValue() {
		try {
			d_value = parse(getText());
		}
		catch (IllegalArgumentException e) {
			// the last valid value stays
		}
		return d_value;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		try {
			parse(getText());
			return true;
		}
		catch (IllegalArgumentException e) {
			if (showWarn) {
				JOptionPane.showMessageDialog(this, Intl.intl("Invalid entry:") + " " + getText()
						+ ((e.getMessage() != null) ? "\n" + e.getMessage() : ""), Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified) {
			guiPanel.setAncestorModified(this);
		}
	}

	private String format(T value) {
		for (Map.Entry<String, T> e : d_aliases.entrySet()) {
			if (Objects.equals(e.getValue(), value)) {
				return e.getKey();
			}
		}
		return (value != null) ? formatValue(value) : "";
	}

	private T parse(String text) {
		String t = text.trim();
		if (d_aliases.containsKey(t)) {
			return d_aliases.get(t);
		}
		if (t.isEmpty() && d_nullAllowed) {
			return null;
		}
		return parseValue(text);
	}

	/** Takes a valid entry as the value and tells the listeners of a change. */
	private void commitEdit() {
		T old = d_value;
		T val;
		try {
			val = parse(getText());
		}
		catch (IllegalArgumentException e) {
			return;
		}
		d_value = val;
		if (!Objects.equals(old, val)) {
			firePropertyChange("value", old, val);
		}
	}
}
