/*
 * Replacement of the maker's library interface, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.util.Random;

/** A value given as a distribution: each sample draws one value. */
public interface IDistributedVal<T>
{
	T getValue(Random rnd);
}
