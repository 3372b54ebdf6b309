/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

/** A stopwatch started when it is made. */
public class theTimer
{
	private long d_start = System.nanoTime();

	/** Seconds since creation or the last reset. */
	public double curr()
	{
		return (System.nanoTime() - d_start) * 1e-9;
	}

	public void reset()
	{
		d_start = System.nanoTime();
	}
}
