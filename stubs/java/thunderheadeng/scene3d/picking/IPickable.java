/*
 * Stand-in for the renderer's picking, written from the project's calls: an object that ray and
 * box picks can hit. The forms with display props pick what is drawn with those props.
 */
package thunderheadeng.scene3d.picking;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;

public interface IPickable {
	/**
	 * Props of pick geometry: every primitive gets IPrimProps.DEF.
	 */
	IPropsSrc DEF_PROPS = PropsBuilder.uniform(IPrimProps.DEF);

	/**
	 * Passes every pickable object held here that the filter accepts.
	 */
	void getAll(Consumer<Object> result, IIsectFilter filter);

	void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester);

	void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps dprops);

	void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box);

	void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops);
}
