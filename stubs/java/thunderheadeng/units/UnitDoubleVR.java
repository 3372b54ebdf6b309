/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/**
 * A valid range of unit values, used to check what the user types. A missing bound is open.
 */
public class UnitDoubleVR implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Every value. */
	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, false, null, false);

	private final UnitDouble d_min, d_max;
	private final boolean d_minIncl, d_maxIncl;

	private UnitDoubleVR(UnitDouble min, boolean minIncl, UnitDouble max, boolean maxIncl)
	{
		d_min = min;
		d_minIncl = minIncl;
		d_max = max;
		d_maxIncl = maxIncl;
	}

	/** Values above min (or equal to it, when inclusive). */
	public static UnitDoubleVR above(double min, Unit unit, boolean inclusive)
	{
		return above(new UnitDouble(min, unit), inclusive);
	}

	/** Values above min (or equal to it, when inclusive). */
	public static UnitDoubleVR above(UnitDouble min, boolean inclusive)
	{
		return new UnitDoubleVR(min, inclusive, null, false);
	}

	/** Values between min and max, each bound inclusive or not. */
	public static UnitDoubleVR between(double min, double max, Unit unit, boolean minIncl, boolean maxIncl)
	{
		return new UnitDoubleVR(new UnitDouble(min, unit), minIncl, new UnitDouble(max, unit), maxIncl);
	}

	/** Every value. */
	public static UnitDoubleVR unbounded()
	{
		return UNBOUNDED;
	}

	/** True when the value lies in the range (bounds are compared after unit conversion). */
	public boolean isValid(UnitDouble val)
	{
		if (val == null || Double.isNaN(val.getRawValue())) return false;
		if (d_min != null) {
			int c = val.compareTo(d_min);
			if (c < 0 || c == 0 && !d_minIncl) return false;
		}
		if (d_max != null) {
			int c = val.compareTo(d_max);
			if (c > 0 || c == 0 && !d_maxIncl) return false;
		}
		return true;
	}

	/** The bounds as the user reads them, e.g. "> 0 m" or ">= 0 and <= 1". */
	@Override
	public String toString()
	{
		String lo = d_min == null ? "" : (d_minIncl ? ">= " : "> ") + d_min;
		String hi = d_max == null ? "" : (d_maxIncl ? "<= " : "< ") + d_max;
		return lo.isEmpty() || hi.isEmpty() ? lo + hi : lo + " and " + hi;
	}
}
