/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.List;

import thunderheadeng.geometry.Plane3d;

/** A flat face. */
public interface IPlanarFace extends IFace
{
	/** Adds the boundary curves, loop after loop. */
	void getBoundary(List<ICurve> boundary);

	/** The plane, its normal reversed when ccw is false. */
	Plane3d getPlane(boolean ccw);

	/** The face as a polygon within error. */
	IPolygon toPoly(double error);
}
