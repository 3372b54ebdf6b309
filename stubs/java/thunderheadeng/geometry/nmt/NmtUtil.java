/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.function.IntPredicate;

/** Operations on group id arrays. */
public final class NmtUtil
{
	private NmtUtil() { }

	/** True when both hold the same ids (in any order). */
	public static boolean equal(int[] g1, int[] g2)
	{
		if (g1 == g2) { return true; }
		int[] a = g1.clone(), b = g2.clone();
		Arrays.sort(a);
		Arrays.sort(b);
		return Arrays.equals(a, b);
	}

	public static boolean findGroup(int[] groups, int id)
	{
		for (int g : groups) {
			if (g == id) { return true; }
		}
		return false;
	}

	/** True when some id passes test. */
	public static boolean testGroups(int[] groups, IntPredicate test)
	{
		for (int g : groups) {
			if (test.test(g)) { return true; }
		}
		return false;
	}

	/** The ids of a followed by those of b not in a (a itself when there are none). */
	static int[] union(int[] a, int[] b)
	{
		int[] result = a;
		for (int g : b) {
			if (!findGroup(result, g)) {
				result = Arrays.copyOf(result, result.length + 1);
				result[result.length - 1] = g;
			}
		}
		return result;
	}
}
