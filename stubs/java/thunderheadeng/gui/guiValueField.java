/*
 * Replacement of the maker's library class thunderheadeng.gui.guiValueField, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.util.function.Function;

/** Field holding a number-like value; an empty entry is valid only when allowed. */
public class guiValueField<T> extends guiFormattedFld<T> {
	private static final long serialVersionUID = 1L;

	public guiValueField(Function<String, ? extends T> parser, Function<? super T, String> formatter) {
		super(parser, formatter);
	}

	public void setEmptyAllowed(boolean allowed) {
		setNullAllowed(allowed);
	}

	/** Lets the texts stand for the value; the first is shown for it. */
	public void aliasValue(T value, String... texts) {
		putAlias(value, texts);
	}

	public void addSpecialValue(String text, T value) {
		putAlias(value, text);
	}

	public void removeSpecialValue(String text) {
		removeAlias(text);
	}
}
