/*
 * Replacement of the maker's library class thunderheadeng.gui.guiTextField, written from the
 * project's calls.
 */
package thunderheadeng.gui;

/** Text field whose value is its text; edits mark it and its panel modified. */
public class guiTextField extends guiFormattedFld<String> {
	private static final long serialVersionUID = 1L;

	public guiTextField() {
		this("");
	}

	public guiTextField(String text) {
		super(s -> s, s -> s);
		setText(text);
		setModified(false);
	}
}
