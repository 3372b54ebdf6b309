/*
 * Replacement for the maker's library, written from the project's calls: a key that compares the
 * object it holds by identity, for the identity collections of this package.
 */
package thunderheadeng.util;

final class IdRef<T>
{
	final T obj;

	IdRef(T obj)
	{
		this.obj = obj;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof IdRef<?> r && r.obj == obj;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(obj);
	}
}
