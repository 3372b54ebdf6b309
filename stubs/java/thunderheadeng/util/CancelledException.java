/*
 * Replacement for the maker's library, written from the project's calls: the user cancelled a task.
 */
package thunderheadeng.util;

public class CancelledException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CancelledException()
	{
	}

	public CancelledException(Throwable cause)
	{
		super(cause);
	}
}
