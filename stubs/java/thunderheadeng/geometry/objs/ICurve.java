/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A curve primitive. */
public interface ICurve extends IPrimitive
{
	/** Line segments (Mesh primtype 1) within error of the curve. */
	Mesh getSegments(double error);

	/** The point of the curve nearest p. */
	Point3d project(Point3d p, double eps);
}
