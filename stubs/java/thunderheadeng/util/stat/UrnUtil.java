/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.util.Map;

/** Helpers for urns. */
public final class UrnUtil
{
	private UrnUtil() {}

	/** An urn drawing each value by its weight. */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights)
	{
		return new InfiniteUrn<>(weights);
	}

	/** The value of greatest weight (the first such), null for an empty urn. */
	public static <T> T getDominant(IUrn<T> urn)
	{
		T best = null;
		double bestWeight = Double.NEGATIVE_INFINITY;
		for (Map.Entry<T, Double> e : urn.getWeights().entrySet()) {
			if (e.getValue() > bestWeight) {
				best = e.getKey();
				bestWeight = e.getValue();
			}
		}
		return best;
	}
}
