/*
 * Stand-in for the renderer's picking, written from the project's calls: receives the faces found
 * inside a box pick. Throwing CancelObjectPicking drops the object being picked.
 */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

public interface IBoxCollector {
	/**
	 * getPointNormal gives a point of the face and its normal.
	 */
	void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointNormal, IPrimElements faceElements,
			IPrimProps faceProps) throws CancelObjectPicking;
}
