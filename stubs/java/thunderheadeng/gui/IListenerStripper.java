/*
 * Replacement of the maker's library interface thunderheadeng.gui.IListenerStripper, written from the project's
 * calls.
 */
package thunderheadeng.gui;

/** Listeners taken off a component for a while; restore puts them back. */
public interface IListenerStripper {
	void restore();
}
