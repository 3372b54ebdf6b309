package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/**
 * A component that shows values in a display unit and is told when that unit changes.
 */
public interface UnitUpdatableComponent
{
	void update(Unit newUnit);

	Unit getDisplayUnit();
}
