/*
 * Replacement for the maker's library, written from the project's calls: a value computed once
 * and kept until cleared. A copy, or a saved and read one, starts empty.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Supplier;

public class CachedValue<T> implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	private transient T d_val;
	private transient boolean d_set;

	/** The kept value, computing it first when there is none. */
	public synchronized T get(Supplier<? extends T> compute)
	{
		if (!d_set)
			set(compute.get());
		return d_val;
	}

	public synchronized void set(T val)
	{
		d_val = val;
		d_set = true;
	}

	public synchronized void clear()
	{
		d_val = null;
		d_set = false;
	}

	@Override
	public CachedValue<T> clone()
	{
		return new CachedValue<>();
	}
}
