/*
 * Replacement for the maker's library, written from the project's calls: a value computed when
 * needed and kept until cleared or until memory runs short. A copy, or a saved and read one,
 * starts empty.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

public class SoftCachedValue<T> implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	private transient SoftReference<T> d_ref;

	/** The kept value, computing it when there is none. */
	public synchronized T get(Supplier<? extends T> compute)
	{
		T val = d_ref == null ? null : d_ref.get();
		if (val == null)
		{
			val = compute.get();
			d_ref = new SoftReference<>(val);
		}
		return val;
	}

	public synchronized void clear()
	{
		d_ref = null;
	}

	@Override
	public SoftCachedValue<T> clone()
	{
		return new SoftCachedValue<>();
	}
}
