package inferno.geom;

import javax.vecmath.Tuple3d;

/** Small geometric operations of the simulator. */
public class Inter {

	/** Rotates a tuple in place about a vertical axis through the center by the angle (radians, CCW). */
	public static void rotateTuple2D(Tuple3d t, double angle, Tuple3d center) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double x = t.x - center.x, y = t.y - center.y;
		t.x = center.x + c * x - s * y;
		t.y = center.y + s * x + c * y;
	}
}
