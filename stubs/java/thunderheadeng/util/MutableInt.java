/*
 * Replacement for the maker's library, written from the project's calls: an int that lambdas can change.
 */
package thunderheadeng.util;

public class MutableInt
{
	public int val;

	public MutableInt()
	{
	}

	public MutableInt(int val)
	{
		this.val = val;
	}

	/** The value, then adds one. */
	public int postInc()
	{
		return val++;
	}
}
