/*
 * Replacement for the maker's library, written from the project's calls: an object that observers watch.
 */
package thunderheadeng.util;

public interface IObservable
{
}
