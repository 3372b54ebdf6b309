/*
 * Replacement for the maker's library, written from the project's calls: the dependencies that
 * objects list for a snapshot: a source object, a value it holds and the callback that finds the
 * references in the value and replaces them.
 */
package thunderheadeng.dependencies;

import java.util.ArrayList;
import java.util.List;

public class DepList<D>
{
	record Entry<D>(Object src, Object val, DepCallback<D, ?, ?, ?> callback) {}

	final List<Entry<D>> d_entries = new ArrayList<>();

	public <S, V> void add(S src, V val, DepCallback<D, ? super S, V, ?> callback)
	{
		d_entries.add(new Entry<>(src, val, callback));
	}
}
