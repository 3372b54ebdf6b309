/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Receives the faces that a ray pick through a geometry meets. */
public interface IIsectCollector
{
	/** Called now and then during a long pick; may throw to cancel it. */
	void validate();

	/** A hit at p on the face primIx (its normal is the face's, facing the ray's origin side or not). */
	void addFace(Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal);
}
