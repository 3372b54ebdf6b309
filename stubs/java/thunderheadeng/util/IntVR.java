/*
 * Replacement for the maker's library, written from the project's calls: a range of valid ints.
 */
package thunderheadeng.util;

public final class IntVR
{
	private final DoubleVR d_range;

	private IntVR(DoubleVR range)
	{
		d_range = range;
	}

	public static IntVR above(int lo, boolean inclusive)
	{
		return new IntVR(DoubleVR.above(lo, inclusive));
	}

	public static IntVR between(int lo, int hi, boolean loInclusive, boolean hiInclusive)
	{
		return new IntVR(DoubleVR.between(lo, hi, loInclusive, hiInclusive));
	}

	public static IntVR ge(int lo)
	{
		return above(lo, true);
	}

	public boolean isValid(int val)
	{
		return d_range.isValid(val);
	}

	@Override
	public String toString()
	{
		return d_range.toString();
	}
}
