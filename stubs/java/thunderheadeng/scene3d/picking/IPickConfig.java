/*
 * Stand-in for the renderer's picking, written from the project's calls: one pass of a pick, with
 * the objects it searches and the region that clips them.
 */
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

public interface IPickConfig {
	ConvexHull getClippingRegion();

	void find(ITest<AABox> test, IResult<IPickable> result, boolean quick);
}
