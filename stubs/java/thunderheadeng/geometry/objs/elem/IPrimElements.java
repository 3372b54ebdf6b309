/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.elem;

/** The elements of one picked primitive. */
public interface IPrimElements
{
	/** No elements. */
	IPrimElements NONE = new IPrimElements() { };
}
