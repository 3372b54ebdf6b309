/*
 * Replacement of the maker's library interface thunderheadeng.gui.Validateable, written from the
 * project's calls.
 */
package thunderheadeng.gui;

/** A component whose entry can be checked before it is committed. */
public interface Validateable {
	/**
	 * Returns whether the entry is valid; showWarn tells the user what is wrong, allowModify lets
	 * the component correct its entry.
	 */
	boolean validateData(boolean showWarn, boolean allowModify);
}
