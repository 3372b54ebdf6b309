/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.search;

/** Receives the objects a spatial search finds. */
public interface IResult<T>
{
	void mark(T obj, Containment ctmt);
}
