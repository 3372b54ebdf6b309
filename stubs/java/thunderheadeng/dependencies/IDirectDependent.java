/*
 * Replacement for the maker's library, written from the project's calls: a model object that
 * depends directly on other objects, and lists those dependencies for a snapshot.
 */
package thunderheadeng.dependencies;

public interface IDirectDependent<D>
{
	/** Adds the object's dependencies (its values and their callbacks) to the list. */
	void takeDepSnapshot(DepList<D> deps);
}
