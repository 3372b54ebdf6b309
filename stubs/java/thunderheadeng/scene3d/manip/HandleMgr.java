/*
 * Stand-in for the renderer's handle manipulation, written from the project's calls. Handles are
 * dragged in a view; this renderer's views draw none, so no manipulation ever starts and the
 * queries answer that none is in progress.
 */
package thunderheadeng.scene3d.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

public class HandleMgr {
	public boolean isModifying() {
		return false;
	}

	/**
	 * True if obj is being changed by the manipulation in progress.
	 */
	public boolean isModifying(Object obj) {
		return false;
	}

	/**
	 * True if the manipulation in progress has changed its object.
	 */
	public boolean isModified() {
		return false;
	}

	/**
	 * The object whose handle is being manipulated, or null.
	 */
	public Object getCurrentSourceObj() {
		return null;
	}

	public Point3d getManipBegin() {
		return null;
	}

	public Point3d getManipLast() {
		return null;
	}

	public ISnapConstraint getManipConstraint() {
		return null;
	}

	/**
	 * Moves the handle in progress to p (snapped by isect, if given).
	 */
	public void manip(IsectInfo isect, Point3d p) throws ManipException {
	}

	/**
	 * Ends the manipulation in progress, committing or undoing its change.
	 */
	public void end(boolean commit) {
	}
}
