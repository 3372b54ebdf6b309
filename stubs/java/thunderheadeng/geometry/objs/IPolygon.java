/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A flat polygon, possibly with holes: loop 0 is the outer boundary. */
public interface IPolygon extends IPlanarFace
{
	/** Where a point (in the plane) lies relative to the polygon. */
	enum Classification
	{
		OUTSIDE(false), BOUNDARY(true), INSIDE(true);

		/** True for a point inside or on the boundary. */
		public final boolean positive;

		Classification(boolean positive) { this.positive = positive; }
	}

	Classification classify(Point3d p, double eps);

	Vector3d getNormal(boolean ccw);

	Point3d getPoint(int loop, int ix);
}
