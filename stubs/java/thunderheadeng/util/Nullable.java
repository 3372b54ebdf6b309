/*
 * Replacement for the maker's library, written from the project's calls: a value that may be
 * null, so that an Optional can hold "present, and null".
 */
package thunderheadeng.util;

public final class Nullable<T>
{
	public final T val;

	private Nullable(T val)
	{
		this.val = val;
	}

	public static <T> Nullable<T> of(T val)
	{
		return new Nullable<>(val);
	}
}
