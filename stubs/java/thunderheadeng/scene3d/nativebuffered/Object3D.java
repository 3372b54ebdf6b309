/*
 * Stand-in for the renderer's scene contents, written from the project's calls: a drawn object
 * with a native mirror. Picks ask the form without display props; a plain object holds nothing
 * that a pick can hit.
 */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public abstract class Object3D extends ANativelyMirrored {
	private static final long serialVersionUID = 1L;

	/**
	 * The bounds of what this object draws, or null if it draws nothing known here.
	 */
	AABox getDrawnBounds() {
		return null;
	}

	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester) {
	}

	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps dprops) {
		pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester);
	}

	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
	}

	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) {
		pickBox(result, filter, box);
	}
}
