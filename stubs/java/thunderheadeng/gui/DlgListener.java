/*
 * Replacement of the maker's library interface thunderheadeng.gui.DlgListener, written from the project's
 * calls.
 */
package thunderheadeng.gui;

/** Told of the buttons pressed in a guiDialog. */
public interface DlgListener {
	void okPressed();

	void applyPressed();

	void cancelPressed();

	void closePressed();
}
