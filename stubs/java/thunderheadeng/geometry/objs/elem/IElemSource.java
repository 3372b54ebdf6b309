/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A source of element values of a geometry's primitives (orientation, creases, texture
 * coordinates...).
 */
public interface IElemSource<T> extends Serializable
{
	/** One value per primitive, in primitive order. */
	Iterator<T> getPerPrimIterator();

	/** The source of the single primitive pix. */
	default IElemSource<T> getPrimSource(int pix)
	{
		return this;
	}
}
