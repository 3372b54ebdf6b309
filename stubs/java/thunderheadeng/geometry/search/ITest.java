/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.search;

/** A spatial search test: accepts the bounds (or objects) that may hold what is searched for. */
public interface ITest<T>
{
	boolean test(T bounds);
}
