/*
 * Builds a two-level geometry tree and checks that flatten places both segments in world
 * coordinates with the nodes' transforms composed.
 */
package thunderheadeng.geometry.objs.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/** Geometry trees flatten to their geometry with the transforms applied. */
class GeomNodeTest
{
	@Test
	void flattenAppliesTransforms()
	{
		IGeomNode child = GeomNodeUtil.newNode(new LineSeg(new Point3d(0, 0, 0), new Point3d(1, 0, 0)));
		// The parent's own translation by (0,5,0) and the outer one by (10,0,0) move its segment
		// to run from (10,5,0) to (10,5,2), and the child's to run from (10,5,0) to (11,5,0). The
		// bounds are therefore (10,5,0) to (11,5,2).
		IGeomNode parent = GeomNodeUtil.newNode(TransformUtil.translate(0, 5, 0), new LineSeg(new Point3d(), new Point3d(0, 0, 2)),
			Elements.newElements(), List.of(child)).transform(TransformUtil.translate(10, 0, 0).getInfo());
		AABox box = parent.flatten().getLocalGeom().getBoundingBox(new AABox());
		assertEquals(new Point3d(10, 5, 0), box.getMin());
		assertEquals(new Point3d(11, 5, 2), box.getMax());
		assertEquals(2, parent.getNumPrims(2));
		assertEquals(0, parent.getNumPrims(1));
	}
}
