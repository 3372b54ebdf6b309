package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The units in which model geometry is stored.
 */
public class Geometry
{
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit AREA_UNIT = SI.METER.pow(2);
	public static final Unit ANGLE_UNIT = SI.RADIAN;
}
