/*
 * Stand-in for the renderer's picking, written from the project's calls: a snap or pick hit, the
 * object hit and the point.
 */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

public class IsectInfo {
	public final Object isectObj;
	public final Point3d isectPoint;

	public IsectInfo(Object isectObj, Point3d isectPoint) {
		this.isectObj = isectObj;
		this.isectPoint = isectPoint;
	}
}
