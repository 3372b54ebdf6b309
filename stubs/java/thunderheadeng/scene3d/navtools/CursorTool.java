/*
 * Stand-in for the renderer's navigation tools, written from the project's calls: a tool driven by
 * the pointer in a view.
 */
package thunderheadeng.scene3d.navtools;

import java.awt.geom.Point2D;

public abstract class CursorTool {
	/**
	 * True if the screen points are more than tol pixels apart; false if either is unknown.
	 */
	public static boolean aboveTolerance(int tol, Point2D p1, Point2D p0) {
		return p1 != null && p0 != null && p1.distance(p0) > tol;
	}
}
