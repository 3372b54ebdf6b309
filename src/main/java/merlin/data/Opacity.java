/*
 * Wraps one immutable float opacity; two Opacity objects are equal when their values compare equal
 * with ==, and the string form comes from format().
 */
package merlin.data;

/**
 * A uniform opacity value.
 */
public class Opacity implements IOpacity
{
	private static final long serialVersionUID = 1L;

	private final float d_value;

	public Opacity(float value)
	{
		d_value = value;
	}

	@Override
	public float getValue()
	{
		return d_value;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Opacity o && o.d_value == d_value;
	}

	@Override
	public int hashCode()
	{
		return Float.hashCode(d_value);
	}

	@Override
	public String toString()
	{
		return format();
	}
}
