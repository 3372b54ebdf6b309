/*
 * Replacement for the maker's library, written from the project's calls: a range of valid ints.
 */
package thunderheadeng.util;

public final class IntVR
{
	private final int d_lo, d_hi;
	private final boolean d_loIncl, d_hiIncl;

	private IntVR(int lo, int hi, boolean loIncl, boolean hiIncl)
	{
		d_lo = lo;
		d_hi = hi;
		d_loIncl = loIncl;
		d_hiIncl = hiIncl;
	}

	public static IntVR above(int lo, boolean inclusive)
	{
		return new IntVR(lo, Integer.MAX_VALUE, inclusive, true);
	}

	public static IntVR between(int lo, int hi, boolean loInclusive, boolean hiInclusive)
	{
		return new IntVR(lo, hi, loInclusive, hiInclusive);
	}

	public static IntVR ge(int lo)
	{
		return above(lo, true);
	}

	public boolean isValid(int val)
	{
		return (d_loIncl ? val >= d_lo : val > d_lo) && (d_hiIncl ? val <= d_hi : val < d_hi);
	}
}
