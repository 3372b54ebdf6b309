package thunderheadeng.gui.framework;

/**
 * Replacement for the maker's library, written from the project's calls: the outcome of deleting
 * objects through the user interface.
 */
public class Deletion
{
	public enum DelStatus
	{
		DELETED,
		CANCELLED
	}
}
