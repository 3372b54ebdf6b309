/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

/** Base of the stored 2D curves. */
public abstract class AParametric2D implements IParametric2D, Serializable
{
	private static final long serialVersionUID = 1L;
}
