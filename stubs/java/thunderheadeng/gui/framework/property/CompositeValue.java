/*
 * Replacement for the maker's library, written from the project's calls: the value of a
 * composite property, the values of its parts by part.
 */
package thunderheadeng.gui.framework.property;

import java.util.Collections;
import java.util.Map;

import thunderheadeng.util.TypedProp;

public class CompositeValue
{
	private final Map<TypedProp<?>, Object> d_vals;

	public CompositeValue(Map<TypedProp<?>, Object> vals)
	{
		d_vals = vals;
	}

	public Map<TypedProp<?>, Object> vals()
	{
		return Collections.unmodifiableMap(d_vals);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CompositeValue cv && cv.d_vals.equals(d_vals);
	}

	@Override
	public int hashCode()
	{
		return d_vals.hashCode();
	}

	@Override
	public String toString()
	{
		return d_vals.values().toString();
	}
}
