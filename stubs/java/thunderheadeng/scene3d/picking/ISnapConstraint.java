/*
 * Stand-in for the renderer's picking, written from the project's calls: restricts where a dragged
 * point may go.
 */
package thunderheadeng.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Point3d;

public interface ISnapConstraint {
	/**
	 * The hits that the point snaps to under this constraint, nearest first; empty if none.
	 */
	Collection<IsectInfo> snapPoint(Runnable validate, Point3d p);
}
