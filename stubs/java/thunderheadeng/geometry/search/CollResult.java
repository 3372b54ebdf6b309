/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.search;

import java.util.Collection;

/** Collects the found objects of one class into a collection. */
public class CollResult<T> implements IResult<Object>
{
	private final Collection<T> d_coll;
	private final Class<T> d_type;

	public CollResult(Collection<T> coll, Class<T> type)
	{
		d_coll = coll;
		d_type = type;
	}

	@Override
	public void mark(Object obj, Containment ctmt)
	{
		if (d_type.isInstance(obj)) { d_coll.add(d_type.cast(obj)); }
	}
}
