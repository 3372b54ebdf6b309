/*
 * Replacement of the maker's library interface thunderheadeng.gui.Modifiable, written from the
 * project's calls.
 */
package thunderheadeng.gui;

/** A component that knows whether the user has changed it since it was loaded. */
public interface Modifiable {
	boolean isModified();

	void setModified(boolean modified);
}
