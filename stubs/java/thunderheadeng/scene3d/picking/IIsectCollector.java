/*
 * Stand-in for the renderer's picking, written from the project's calls: receives the hits of a
 * ray pick.
 */
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IIsectCollector {
	/**
	 * Called often while picking, so a long pick can be cancelled.
	 */
	void validate() throws CancellationException;

	void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
			IPrimElements faceElements, IPrimProps faceProps);

	void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);
}
