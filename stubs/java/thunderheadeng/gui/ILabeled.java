/*
 * Replacement of the maker's library interface thunderheadeng.gui.ILabeled, written from the project's
 * calls.
 */
package thunderheadeng.gui;

/** A choice with a name and a description, shown in combo boxes. */
public interface ILabeled {
	String getName();

	String getDescription();
}
