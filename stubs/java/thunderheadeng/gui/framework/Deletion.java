/*
 * Replacement for the maker's library, written from the project's calls: the outcome of deleting
 * objects through the user interface.
 */
package thunderheadeng.gui.framework;

public class Deletion
{
	public enum DelStatus
	{
		DELETED,
		CANCELLED
	}
}
