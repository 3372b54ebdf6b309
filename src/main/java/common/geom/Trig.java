package common.geom;

import javax.vecmath.Vector3d;

/** Angles between vectors. */
public class Trig {

	/**
	 * The angle that turns a onto b about the vertical axis, counterclockwise positive, in
	 * (-pi, pi] radians; 0 when either vector has no horizontal part.
	 */
	public static double angle(Vector3d a, Vector3d b) {
		double cross = a.x * b.y - a.y * b.x;
		double dot = a.x * b.x + a.y * b.y;
		if (cross == 0 && dot == 0)
			return 0;
		return Math.atan2(cross, dot);
	}
}
