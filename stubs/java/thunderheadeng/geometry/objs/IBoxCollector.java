/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

/** Receives the faces that a box (convex hull) pick of a geometry takes in. */
public interface IBoxCollector
{
	void addFace(int primIx, Supplier<IFace> getPrim);
}
