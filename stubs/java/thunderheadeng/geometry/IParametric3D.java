/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** A 3D curve with parameter t from 0 (start) to 1 (end). */
public interface IParametric3D
{
	Point3d get(double t);

	boolean isLinear();

	/** The curve in the local 2D frame of plane, given that plane's world-to-local transform. */
	IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal);
}
