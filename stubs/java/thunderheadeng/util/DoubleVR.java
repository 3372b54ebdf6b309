/*
 * Replacement for the maker's library, written from the project's calls: a range of valid doubles.
 */
package thunderheadeng.util;

public final class DoubleVR
{
	private final double d_lo, d_hi;
	private final boolean d_loIncl, d_hiIncl;

	private DoubleVR(double lo, double hi, boolean loIncl, boolean hiIncl)
	{
		d_lo = lo;
		d_hi = hi;
		d_loIncl = loIncl;
		d_hiIncl = hiIncl;
	}

	public static DoubleVR above(double lo, boolean inclusive)
	{
		return new DoubleVR(lo, Double.POSITIVE_INFINITY, inclusive, true);
	}

	public static DoubleVR between(double lo, double hi, boolean loInclusive, boolean hiInclusive)
	{
		return new DoubleVR(lo, hi, loInclusive, hiInclusive);
	}

	public static DoubleVR ge(double lo)
	{
		return above(lo, true);
	}

	public boolean isValid(double val)
	{
		return !Double.isNaN(val) && (d_loIncl ? val >= d_lo : val > d_lo) && (d_hiIncl ? val <= d_hi : val < d_hi);
	}

	/** The bounds as the user reads them, e.g. "> 0" or ">= 0 and <= 1". */
	@Override
	public String toString()
	{
		String lo = Double.isInfinite(d_lo) ? "" : (d_loIncl ? ">= " : "> ") + Global.format(d_lo);
		String hi = Double.isInfinite(d_hi) ? "" : (d_hiIncl ? "<= " : "< ") + Global.format(d_hi);
		return lo.isEmpty() || hi.isEmpty() ? lo + hi : lo + " and " + hi;
	}
}
