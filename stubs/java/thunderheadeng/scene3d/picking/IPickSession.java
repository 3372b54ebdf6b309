/*
 * Stand-in for the renderer's picking, written from the project's calls: the queries a pick makes
 * of the application between begin() and end().
 */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.Camera;

public interface IPickSession {
	boolean isActive();

	void begin();

	void end();

	IPickConfig[] getPickConfigs();

	void find(ITest<AABox> test, IResult<IPickable> result, boolean quick, boolean filterByFloor);

	void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester);

	void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region);

	/**
	 * Orders hits on different objects: the lower one wins.
	 */
	int compare(Object o1, Object o2);

	boolean isVisible(IPickConfig config, Object o);

	boolean isWireframe(IPickConfig config, Object o);

	boolean isOcclusionTarget(Object o, boolean occludeGuides);

	boolean isOcclusionSource(Object o);

	boolean isFloorFilteredGeom(MerlinData md, Object object);

	boolean isClipFilteredGeom(MerlinData md, Object object);

	/**
	 * Adds the snap guides the view draws (axes and angled guides) to a pick. This renderer draws
	 * none, so it adds nothing.
	 */
	static void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result, Camera camera, boolean modifying,
			Supplier<Matrix3d> getAngledBasis) {
	}
}
