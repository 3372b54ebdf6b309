/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Maps points onto shared (optimized) instances. */
public interface IPointOptimizer
{
	Point3d optimize(Point3d p);
}
