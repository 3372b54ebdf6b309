/*
 * Replacement of the maker's library class thunderheadeng.gui.ValueField, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.util.function.Function;

/** Field holding a value, made by ValueFields; values can be given names (aliases). */
public class ValueField<T> extends guiFormattedFld<T> {
	private static final long serialVersionUID = 1L;

	public ValueField(Function<String, ? extends T> parser, Function<? super T, String> formatter) {
		super(parser, formatter);
	}

	/** Shows the value under the name, and takes the name as that value. */
	public void alias(T value, String alias) {
		putAlias(value, alias);
	}
}
