/*
 * Replacement of the maker's library interface thunderheadeng.gui.IEditor, written from the project's
 * calls.
 */
package thunderheadeng.gui;

/** Editor of one data object in a list-and-editor dialog. */
public interface IEditor<T> {
	/** Loads the object into the editor. */
	void init(T dataObj);

	/** Shows the editor's entry on a copy without committing it. */
	T preview(T previewObj);

	/** Writes the editor's entry into the object. */
	T commit(T dataObj);

	guiPanel getEditorPanel();
}
