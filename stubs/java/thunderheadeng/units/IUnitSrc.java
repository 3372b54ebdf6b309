/*
 * Replacement of the maker's library interface, written from the project's calls.
 */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** Supplies a unit, e.g. the display unit of a kind of quantity. */
public interface IUnitSrc
{
	Unit getUnit();
}
