/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The degrees of freedom of a geometry: the transforms it accepts. */
public interface IDOF
{
	/** Accepts any transform that can be undone (a non-singular matrix). */
	IDOF INVERTIBLE = ti -> ti.getMatrix().determinant() != 0.0;

	boolean accept(TransformInfo ti);
}
