package merlin.data;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/**
 * An object whose orientation (an angle about the z axis) can be changed.
 */
public interface IOrientable
{
	void setOrient(UnitDouble angle);

	/**
	 * Whether the object could take the given orientation where it stands.
	 */
	boolean isValidOrient(UnitDouble angle);

	/**
	 * Turns the object to face the point.
	 */
	void setOrientTarget(Point3d target);
}
