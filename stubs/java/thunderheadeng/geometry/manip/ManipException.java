/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.manip;

/** Thrown when a handle cannot make the requested change. */
public class ManipException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ManipException() { }
}
