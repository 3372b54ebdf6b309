/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Generates distinct positive results ids, reproducibly from a seed (e.g. a hash of the model),
 * so regenerating the ids of the same model gives the same ids.
 */
public class ResultsIdGen
{
	private final Random d_random;
	private final Set<Long> d_used = new HashSet<>();

	public ResultsIdGen(int seed)
	{
		d_random = new Random(seed);
	}

	/** The next id, never one handed out before by this generator. */
	public long next()
	{
		long id;
		do {
			id = d_random.nextLong() & Long.MAX_VALUE;
		} while (id == 0 || !d_used.add(id));
		return id;
	}
}
