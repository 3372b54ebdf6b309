/*
 * Replacement for the maker's library, written from the project's calls: the result of a filter,
 * in the source's order (callers keep it as a collection or as a set), which also tells whether
 * the filter let every element through.
 */
package thunderheadeng.util;

import java.util.SequencedSet;

public interface IFilteredCollection<T> extends SequencedSet<T>
{
	/** Whether no element of the source was filtered out. */
	boolean isExclusive();
}
