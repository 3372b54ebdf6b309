/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

/** Small numeric helpers. */
public final class theMath
{
	private theMath() {}

	/** The value rounded to the given number of decimals (half away from zero). */
	public static double round(double val, int decimals)
	{
		if (Double.isNaN(val) || Double.isInfinite(val)) return val;
		return new java.math.BigDecimal(val).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
	}
}
