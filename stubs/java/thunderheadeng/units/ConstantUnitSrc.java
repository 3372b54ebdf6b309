/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** A unit source that always gives the same unit. */
public class ConstantUnitSrc implements IUnitSrc
{
	private final Unit d_unit;

	public ConstantUnitSrc(Unit unit)
	{
		d_unit = unit;
	}

	@Override
	public Unit getUnit()
	{
		return d_unit;
	}
}
