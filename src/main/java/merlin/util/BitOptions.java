package merlin.util;

/**
 * Reads flags out of an int of bit options.
 */
public class BitOptions
{
	private final int d_options;

	public BitOptions(int options)
	{
		d_options = options;
	}

	/**
	 * Whether every bit of the given flag is set.
	 */
	public boolean get(int flag)
	{
		return (d_options & flag) == flag;
	}
}
