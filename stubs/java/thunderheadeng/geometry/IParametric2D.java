/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/** A 2D curve with parameter t from 0 (start) to 1 (end). */
public interface IParametric2D
{
	Point2d get(double t);
}
